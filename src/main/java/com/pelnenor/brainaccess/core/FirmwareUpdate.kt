/*
 * Streams a firmware image over the session's connection and reports progress to a flow collector.
 * Status notifications and link drops both feed one channel, and decisiveStatus reads it to settle
 * each handshake step. The order is fixed: request the update and wait for acceptance, send the
 * image in chunks, then send the done command and wait for the final status.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.GattUuids
import com.pelnenor.brainaccess.protocol.OtaControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun CoroutineScope.updateFirmwareProgress(
    out: FlowCollector<OtaProgress>,
    session: DeviceSession,
    firmware: ByteArray,
) {
    // Unlimited capacity means trySend never drops a status; -1 marks a lost link.
    val status = Channel<Byte>(Channel.UNLIMITED)
    // UNDISPATCHED starts collecting at once, so replies to the writes below are not missed.
    val watcher = launch(start = CoroutineStart.UNDISPATCHED, block = StatusWatcher(session, status)::invoke)
    val linkWatcher = launch(start = CoroutineStart.UNDISPATCHED, block = LinkWatcher(session, status)::invoke)
    try {
        out.emit(OtaProgress.Requesting)
        // Chunk size is the MTU minus 3; an MTU of 247 gives 244-byte chunks, and the floor keeps
        // it at least 1.
        val chunk = (session.grantedMtu - 3).coerceAtLeast(1)
        // Packet size, little-endian
        session.connection.write(
            GattUuids.FIRMWARE_UPDATE_PACKET_CHARACTERISTIC,
            byteArrayOf((chunk and 0xFF).toByte(), ((chunk ushr 8) and 0xFF).toByte()),
        )
        session.connection.write(GattUuids.FIRMWARE_UPDATE_CONTROL_CHARACTERISTIC, byteArrayOf(OtaControl.REQUEST))
        // Any status other than 2 aborts before image bytes are sent.
        when (val ack = decisiveStatus(status)) {
            OtaControl.REQUEST_ACK -> Unit
            OtaControl.REQUEST_NAK -> throw BrainAccessError.OtaRejected
            DeviceSession.LINK_DROPPED -> throw BrainAccessError.Disconnected("link dropped during update request")
            null -> throw BrainAccessError.Timeout("firmware update request ack")
            else -> throw BrainAccessError.OtaFailed("unexpected status $ack for update request")
        }

        var sent = 0
        out.emit(OtaProgress.Transferring(0, firmware.size))
        while (sent < firmware.size) {
            val end = minOf(sent + chunk, firmware.size)
            // The last chunk may be short: 1000 bytes in 244-byte chunks ends with 40.
            val sentOk = withTimeoutOrNull(DeviceSession.OTA_WRITE_TIMEOUT_MS) { sendChunk(session, firmware, sent, end) }
            if (sentOk == null) {
                throw BrainAccessError.OtaFailed("no ATT response for packet at $sent/${firmware.size} B (stack stalled)")
            }
            delay(DeviceSession.OTA_INTER_PACKET_DELAY_MS)
            sent = end
            out.emit(OtaProgress.Transferring(sent, firmware.size))
        }

        out.emit(OtaProgress.Finalizing)
        // A failed done write is kept rather than thrown, because the link may drop once the
        // command is sent.
        val doneWrite = runCatching { session.connection.write(GattUuids.FIRMWARE_UPDATE_CONTROL_CHARACTERISTIC, byteArrayOf(OtaControl.DONE)) }
        when (val finalStatus = decisiveStatus(status)) {
            OtaControl.DONE_ACK -> Unit
            OtaControl.DONE_NAK -> throw BrainAccessError.OtaFailed("device rejected the transferred image")
            DeviceSession.LINK_DROPPED -> Unit
            // With no status, the write's own error takes precedence over a generic timeout.
            null -> throw doneWrite.exceptionOrNull()
                ?: BrainAccessError.Timeout("firmware update done ack")
            else -> throw BrainAccessError.OtaFailed("unexpected status ${finalStatus} for update completion")
        }
        // A dropped link after the done command also counts as success
        out.emit(OtaProgress.Done)
    } finally {
        // Cancelling here keeps the collectors from outliving the transfer on success or error.
        watcher.cancel()
        linkWatcher.cancel()
    }
}

/** Next status from the device within 10 s, skipping 0x01 and 0x04 notifications; null on timeout. */
private suspend fun decisiveStatus(status: Channel<Byte>): Byte? =
    withTimeoutOrNull(DeviceSession.OTA_ACK_TIMEOUT_MS) {
        var s = status.receive()
        // Skipped codes share the 10 s budget, so an endless run of them still times out.
        while (s == OtaControl.REQUEST || s == OtaControl.DONE) s = status.receive()
        s
    }
