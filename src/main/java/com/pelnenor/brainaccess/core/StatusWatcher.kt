/*
 * Observes notifications under a fixed UUID and pipes them through StatusByteCollector, suspending
 * for as long as the observed flow keeps emitting.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.GattUuids
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/** STATUS watcher: feeds STATUS notifications into [status]. */
internal class StatusWatcher(
    private val session: DeviceSession,
    private val status: Channel<Byte>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        session.connection.observe(GattUuids.FIRMWARE_UPDATE_STATUS_CHARACTERISTIC).collect(StatusByteCollector(status))
    }
}
