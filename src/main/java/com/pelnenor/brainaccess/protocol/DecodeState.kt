/*
 * Carries decoder state between calls as mutable fields with defaults: the last sample, a battery
 * level starting at -1, a re-anchor flag and session counters.
 */
package com.pelnenor.brainaccess.protocol

/**
 * Streaming decoder state carried across decode calls.
 *
 * The stale-run fields carry the state for suppressing repeated, non-advancing packets across packet boundaries.
 */
class DecodeState(
    var lastSample: Int = 0,
    var batteryPct: Float = -1f,
    /** When true, the next decoded packet re-anchors the stream. */
    var anchorOnNextPacket: Boolean = false,
    /** Counter jumps seen this session. */
    var counterJumps: Long = 0L,
    /** Stale packets dropped this session. */
    var stalePackets: Long = 0L,
) {
    /**
     * The three stale-run fields are internal, so only code in this module can read or reset them.
     */
    internal var staleRun: Int = 0
    internal var staleRunFirst: Int = 0
    internal var staleRunNext: Int = 0
}
