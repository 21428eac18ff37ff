/*
 * Reduces each byte-array notification to its first byte on the status channel.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/** Forwards the first byte of each STATUS notification to [status]. */
internal class StatusByteCollector(
    private val status: Channel<Byte>,
) : FlowCollector<ByteArray> {
    override suspend fun emit(bytes: ByteArray) {
        // An empty array yields null from firstOrNull, so nothing is sent.
        bytes.firstOrNull()?.let { status.send(it) }
    }
}
