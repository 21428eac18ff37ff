/*
 * Writes one slice of the firmware image, from the sent offset up to end (exclusive), to
 * the connection under a fixed UUID.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.GattUuids
import kotlinx.coroutines.CoroutineScope

/** Writes one firmware chunk, from [sent] up to [end]. */
internal class FirmwareChunkWriter(
    private val session: DeviceSession,
    private val firmware: ByteArray,
    private val sent: Int,
    private val end: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        session.connection.write(GattUuids.FIRMWARE_UPDATE_PACKET_CHARACTERISTIC, firmware.copyOfRange(sent, end))
    }
}

/** Writes the firmware bytes from [sent] up to [end] as one chunk. */
internal suspend fun CoroutineScope.sendChunk(session: DeviceSession, firmware: ByteArray, sent: Int, end: Int) =
    FirmwareChunkWriter(session, firmware, sent, end)(this)
