package com.pelnenor.brainaccess.core

/**
 * Per-stream clock state: sampling rate, impedance mode and the latest
 * [PacketMark], published atomically through a volatile field.
 */
internal class StreamClock(val srate: Int, val impedance: Boolean, @Volatile var mark: PacketMark)
