/*
 * Writes one slice of the firmware image, from the shared sent offset up to end (exclusive), to
 * the connection under a fixed UUID.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/** Writes one firmware chunk, from [sent] up to [end]. */
internal class FirmwareChunkWriter(
    private val session: DeviceSession,
    private val firmware: ByteArray,
    private val sent: Ref.IntRef,
    private val end: Int,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Reads sent.element but never advances it.
        session.connection.write("177307E5-22F9-419C-B40A-D5777B767536", firmware.copyOfRange(sent.element, end))
    }
}
