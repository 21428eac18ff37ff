/*
 * Firmware update over the air through the session and the simulated headset: the transfer and
 * its progress, and each way it ends in an error.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.headset.SimulatedHeadset
import com.pelnenor.brainaccess.protocol.GattUuids
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FirmwareUpdateTest {
    /**
     * 600 bytes, so with 244-byte chunks the image takes two full chunks and one of 112.
     */
    private val image = ByteArray(600) { (it * 7).toByte() }

    /**
     * Collects the whole progress flow and returns what it threw, or null when the update
     * finished.
     */
    private suspend fun failure(session: DeviceSession, firmware: ByteArray = image): Throwable? =
        runCatching { session.updateFirmware(firmware).toList() }.exceptionOrNull()

    @Test
    fun anImageIsSentInMtuSizedChunksAfterTheRequestIsAcknowledged() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val (_, session) = connect(headset)
        // toList runs the whole update and keeps every step; Transferring is expected at 0 before
        // the first chunk, then at 244, 488 and 600 after each of the three (244 + 244 + 112).
        val progress = session.updateFirmware(image).toList()
        // The headset grants an MTU of 247, so chunks hold 244 bytes.
        assertEquals(
            listOf(OtaProgress.Requesting) + listOf(0, 244, 488, 600).map { OtaProgress.Transferring(it, 600) } +
                listOf(OtaProgress.Finalizing, OtaProgress.Done),
            progress,
        )
        assertArrayEquals(image, headset.firmware)
        assertEquals(DeviceState.Ready, session.state.value)
    }

    @Test
    fun anUpdateIsRefusedBeforeAnythingIsSent() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val (_, session) = connect(headset)
        // An empty image is refused as an argument error.
        assertTrue(failure(session, ByteArray(0)) is IllegalArgumentException)
        val (_, bare) = connect(SimulatedHeadset(missing = setOf(GattUuids.FIRMWARE_UPDATE_STATUS_CHARACTERISTIC)))
        assertEquals(BrainAccessError.OtaNotSupported, failure(bare))
        // Streaming is started in the background so that the next update meets a session that is
        // streaming instead of Ready.
        val stream = async { session.stream().toList() }
        session.state.first { it == DeviceState.Streaming }
        assertEquals(BrainAccessError.NotConnected, failure(session))
        stream.cancel()
        // None of the three refusals wrote any firmware to the headset.
        assertEquals(null, headset.firmware)
    }

    @Test
    fun aRejectedRequestEndsTheUpdateAndTheSessionIsReadyAgain() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val (_, session) = connect(headset)
        // With the battery at 10 %, the test expects the request to be rejected and the session to
        // return to Ready.
        headset.setBattery(10)
        assertEquals(BrainAccessError.OtaRejected, failure(session))
        assertEquals(DeviceState.Ready, session.state.value)
    }

    @Test
    fun aLostLinkEndsTheUpdateAndLeavesTheSessionDisconnected() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val (_, session) = connect(headset)
        val error = runCatching {
            // The link is dropped as the Requesting step reaches the collector.
            session.updateFirmware(image).onEach { if (it == OtaProgress.Requesting) headset.dropLink() }.toList()
        }.exceptionOrNull()
        // Either error is accepted as the end of the update; only the final Disconnected state is
        // fixed.
        assertTrue(error is BrainAccessError.Disconnected || error == BrainAccessError.NotConnected)
        assertEquals(DeviceState.Disconnected, session.state.value)
    }

    @Test
    fun noAcknowledgementTimesOut() = runTest {
        val headset = SimulatedHeadset()
        val (_, ready) = connect(headset)
        // The status notifications never arrive.
        val silent = object : GattConnection by headset {
            // Every other characteristic passes through to the headset, so initialize still
            // succeeds.
            override fun observe(characteristic: String) =
                if (characteristic == GattUuids.FIRMWARE_UPDATE_STATUS_CHARACTERISTIC) emptyFlow() else headset.observe(characteristic)
        }
        val session = DeviceSession(ready.id, ready.name, ready.model, silent, InMemoryConfigStore(), backgroundScope)
        session.initialize().getOrThrow()
        assertTrue(failure(session) is BrainAccessError.Timeout)
        // A timeout leaves the session Ready, as a rejection does.
        assertEquals(DeviceState.Ready, session.state.value)
    }
}
