/*
 * Runs as a coroutine-scope block that writes DeviceSession.STREAM_STOP to the connection under a
 * fixed UUID, suspending until the write returns.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.GattUuids
import kotlinx.coroutines.CoroutineScope

/** Sends `STREAM_STOP` to the device. */
internal class StopStreamBlock(
    private val session: DeviceSession,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        session.connection.write(GattUuids.STREAM_CONTROL_CHARACTERISTIC, DeviceSession.STREAM_STOP)
    }
}
