/*
 * Immutable record of one reply's seven numeric fields, with value-based equality.
 */
package com.pelnenor.brainaccess.protocol

data class TimeSyncReply(
    val flags: Int,
    val streamGen: Int,
    val seq: Int,
    val sampleNumber: Long,
    val sampleAgeUs: Long,
    val tNowUs: Long,
    val connInterval: Int
)
