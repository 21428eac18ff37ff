/*
 * Holds a read-only snapshot of the latest sync round's figures together with the active clock's
 * sampling rate.
 */
package com.pelnenor.brainaccess.core

data class TimeSyncInfo(
    /** Whether time sync is supported. */
    val supported: Boolean,
    /** Pings in the latest sync round. */
    val pings: Long,
    /** Smallest round-trip seen in the latest sync round. */
    val minRttMs: Double,
    /** Uplink uncertainty envelope, in milliseconds. */
    val uplinkEnvelopeMs: Double,
    /** Effective sampling rate of the active clock. */
    val sampleRateHz: Double,
    /** Whether the sync state is usable. */
    val valid: Boolean,
)
