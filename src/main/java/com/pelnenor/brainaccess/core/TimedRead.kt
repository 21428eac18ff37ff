package com.pelnenor.brainaccess.core

/**
 * One ping read's [value] with the times, in nanoseconds, at which the
 * request was sent ([sentNs]) and the reply received ([receivedNs]).
 */
data class TimedRead(
    val value: ByteArray,
    val sentNs: Long,
    val receivedNs: Long,
)
