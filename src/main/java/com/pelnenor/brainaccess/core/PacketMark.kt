package com.pelnenor.brainaccess.core

/** A device sample index paired with the host time it was seen at. */
internal class PacketMark(val nextSample: Long, val hostNs: Long)
