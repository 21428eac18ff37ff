/*
 * Observes notifications under a fixed UUID and pipes them through StatusByteCollector, suspending
 * for as long as the observed flow keeps emitting.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/** STATUS watcher: feeds STATUS notifications into [status]. */
internal class StatusWatcher(
    private val session: DeviceSession,
    private val status: Channel<Byte>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        session.connection.observe("88C5128F-87E9-46BD-9F96-5D61F27C7438").collect(StatusByteCollector(status))
    }
}
