/*
 * Feeds the connection's connected flow into LinkStatusCollector, so every down report becomes -1
 * on status; it suspends until that flow completes.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/** Watches the link state and sends `-1` to [status] when the link goes down. */
internal class LinkWatcher(
    private val session: DeviceSession,
    private val status: Channel<Byte>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        session.connection.connected.collect(LinkStatusCollector(status))
    }
}
