/*
 * Runs as a coroutine-scope block that writes DeviceSession.STREAM_STOP to the connection under a
 * fixed UUID, suspending until the write returns.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.CoroutineScope

/** Sends `STREAM_STOP` to the device. */
internal class StopStreamBlock(
    private val session: DeviceSession,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        session.connection.write("49BEBA02-5F6B-4CA2-B3C9-2E6B71AA9392", DeviceSession.STREAM_STOP)
    }
}
