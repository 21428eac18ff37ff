/*
 * Parses the device's fixed 20-byte time-sync reply into a TimeSyncReply: parse checks the length
 * and version, then reads each field at its fixed offset through the little-endian u8 and u32
 * helpers.
 */
package com.pelnenor.brainaccess.protocol

/**
 * Fixed-layout time-sync reply: version, flags, stream generation, sequence, sample number,
 * sample age (µs), device time (µs) and connection interval, all little-endian.
 */
object TimeSyncBlock {
    const val PROTOCOL_VERSION = 1
    const val REPLY_SIZE = 20

    const val OFFSET_VERSION = 0
    const val OFFSET_FLAGS = 1
    const val OFFSET_STREAM_GEN = 2
    const val OFFSET_SEQ = 3
    const val OFFSET_SAMPLE_NUMBER = 4
    const val OFFSET_SAMPLE_AGE_US = 8
    const val OFFSET_T_NOW_US = 12
    const val OFFSET_CONN_INTERVAL = 16

    const val FLAG_STREAMING = 1
    const val FLAG_IMPEDANCE = 2
    const val FLAG_SAMPLE_VALID = 4

    /**
     * These names mark all-ones as the invalid age and one below it as the largest age; parse
     * passes the raw value through without checking either.
     */
    const val SAMPLE_AGE_INVALID = 0xFFFFFFFFL
    const val SAMPLE_AGE_MAX = 0xFFFFFFFEL

    /** Parse one sync block; null when shorter than [REPLY_SIZE] or of another version. */
    fun parse(value: ByteArray): TimeSyncReply? {
        // Bytes past REPLY_SIZE are ignored, and the version is checked before any other field is
        // read.
        if (value.size < REPLY_SIZE || u8(value, OFFSET_VERSION) != PROTOCOL_VERSION) return null
        return TimeSyncReply(
            flags = u8(value, OFFSET_FLAGS),
            streamGen = u8(value, OFFSET_STREAM_GEN),
            seq = u8(value, OFFSET_SEQ),
            sampleNumber = u32(value, OFFSET_SAMPLE_NUMBER),
            sampleAgeUs = u32(value, OFFSET_SAMPLE_AGE_US),
            tNowUs = u32(value, OFFSET_T_NOW_US),
            connInterval = u8(value, OFFSET_CONN_INTERVAL) or (u8(value, OFFSET_CONN_INTERVAL + 1) shl 8),
        )
    }

    private fun u8(value: ByteArray, offset: Int): Int = value[offset].toInt() and 0xff

    /** Unsigned little-endian u32 as a Long. */
    private fun u32(value: ByteArray, offset: Int): Long =
        u8(value, offset).toLong() or
            (u8(value, offset + 1).toLong() shl 8) or
            (u8(value, offset + 2).toLong() shl 16) or
            (u8(value, offset + 3).toLong() shl 24)
}
