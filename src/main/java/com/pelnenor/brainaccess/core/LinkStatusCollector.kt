/*
 * Collects link up/down states and turns each down state into a -1 on the status channel, ignoring
 * up states.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/** Sends `-1` to [status] when the link goes down. */
internal class LinkStatusCollector(
    private val status: Channel<Byte>,
) : FlowCollector<Boolean> {
    override suspend fun emit(up: Boolean) {
        if (!up) status.send(DeviceSession.LINK_DROPPED)
    }
}
