package com.pelnenor.brainaccess.core

/** Packet bytes stamped with the host receive time. */
internal data class ReceivedPacket(val bytes: ByteArray, val hostTimeNs: Long)
