/*
 * Streaming through the session and the simulated headset: the stream modes and their refusals,
 * the counters, raw capture, the stop when the collector ends, link loss, and the time queries.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.headset.SimulatedHeadset
import com.pelnenor.brainaccess.protocol.GattUuids
import com.pelnenor.brainaccess.protocol.ImpedanceMode
import com.pelnenor.brainaccess.protocol.OutputMode
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Most tests set up two active channels at gain 24 through twoChannels and feed the simulated
 * headset packets of frames, each frame an IntArray of per-channel counts.
 */
class StreamTest {
    /** Ten frames of two active channels: a ramp in steps of 400 counts. */
    private fun ramp(from: Int) = List(10) { i -> intArrayOf(4000 + 400 * (from + i), -8000) }

    /**
     * Activates channels 0 and 1 and sets gain 24 on all eight, keeping the rest of the current
     * config; getOrThrow makes a refused config fail the test here.
     */
    private suspend fun twoChannels(headset: SimulatedHeadset = SimulatedHeadset()): DeviceSession {
        val (_, session) = connect(headset)
        session.configure(session.currentConfig().copy(active = List(8) { it < 2 }, gain = List(8) { 24 })).getOrThrow()
        return session
    }

    @Test
    fun aNormalStreamDecodesThePacketsAndStopsOnTheDeviceWhenCollectionEnds() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val session = twoChannels(headset)
        // take(2) ends collection after two chunks, and that end is what must stop streaming on
        // the device.
        val chunks = async { session.stream().take(2).toList() }
        headset.sendWhenStreaming(session, ramp(0), ramp(10))
        val (first, second) = chunks.await()
        assertEquals(listOf("F3", "F4"), first.channels)
        // Each ten-frame packet advances the sample index by ten.
        assertEquals(listOf(0L, 10L), listOf(first.firstSampleIndex, second.firstSampleIndex))
        // 4000 counts at gain 24 over the 4.5 V span of 2^23 - 1 counts.
        assertEquals(4000 / 8388607.0 * (4.5 / 24) * 1e6, first.samples[0].toDouble(), 1e-3)
        // Samples are interleaved by frame, so index 18 is channel 0 of frame 9: 4000 + 400 × 9 =
        // 7600 counts.
        assertEquals(7600 / 8388607.0 * (4.5 / 24) * 1e6, first.samples[18].toDouble(), 1e-3)
        // Channel 1 is -8000 in every frame, so frame 0 of the first chunk equals frame 9 of the
        // second.
        assertEquals(first.samples[1], second.samples[19])
        assertArrayEquals(booleanArrayOf(true, true), session.contact.value)
        assertEquals(DeviceState.Ready, session.state.value)
        assertFalse(headset.streaming)
        // After the stream stops, sampleIndexAt has no index to give.
        assertNull(session.sampleIndexAt())
    }

    @Test
    fun digitalInputLevelsArriveWithEachSampleAndNeedTheOption() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val session = twoChannels(headset)
        val chunk = async { session.stream(digitalInput = true).first() }
        session.state.first { it == DeviceState.Streaming }
        // Levels are true on frames 0, 3, 6 and 9.
        val levels = BooleanArray(10) { it % 3 == 0 }
        headset.sendSamples(ramp(0), digital = levels)
        assertArrayEquals(levels, chunk.await().digitalInput)
        val bare = twoChannels(SimulatedHeadset(missing = setOf(GattUuids.STREAM_OPTIONS_CHARACTERISTIC)))
        // Without the stream options characteristic, asking for digital input fails the stream
        // with this error.
        assertEquals(BrainAccessError.DigitalInputNotSupported, runCatching { bare.stream(digitalInput = true).first() }.exceptionOrNull())
    }

    @Test
    fun theTestSignalIsWrittenAsTheOutputModeUnlessTheDeviceOrConfigForbidsIt() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val session = twoChannels(headset)
        val chunk = async { session.stream(OutputMode.TEST_SIGNAL).first() }
        headset.sendWhenStreaming(session, ramp(0))
        assertEquals(10, chunk.await().sampleCount)
        // The headset's output mode characteristic received the test signal mode's code.
        assertEquals(OutputMode.TEST_SIGNAL.code, headset.outputMode)

        val bare = twoChannels(SimulatedHeadset(missing = setOf(GattUuids.OUTPUT_MODE_CHARACTERISTIC)))
        assertEquals(BrainAccessError.TestSignalNotSupported, runCatching { bare.stream(OutputMode.TEST_SIGNAL).first() }.exceptionOrNull())
        session.configure(session.currentConfig().copy(impedanceMode = ImpedanceMode.HZ_7_8)).getOrThrow()
        // An impedance mode combined with the test signal is refused as an argument error.
        assertTrue(runCatching { session.stream(OutputMode.TEST_SIGNAL).first() }.exceptionOrNull() is IllegalArgumentException)
        session.disconnect()
        // After disconnect, a new stream fails with NotConnected.
        assertEquals(BrainAccessError.NotConnected, runCatching { session.stream().first() }.exceptionOrNull())
    }

    @Test
    fun anImpedanceStreamCarriesRawValuesAndFullContact() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val session = twoChannels(headset)
        session.configure(session.currentConfig().copy(impedanceMode = ImpedanceMode.HZ_31_2)).getOrThrow()
        val chunk = async { session.stream().first() }
        headset.sendWhenStreaming(session, List(4) { intArrayOf(1000 + it, -5) })
        val c = chunk.await()
        // In impedance mode the counts come through unscaled and interleaved by frame, so 1000
        // counts read as 1000f.
        assertArrayEquals(floatArrayOf(1000f, -5f, 1001f, -5f, 1002f, -5f, 1003f, -5f), c.samples, 0f)
        assertArrayEquals(booleanArrayOf(true, true), session.contact.value)
    }

    @Test
    fun theCountersTellLostStaleJumpedAndUndecodablePackets() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val session = twoChannels(headset)
        val chunks = async { session.stream().take(3).toList() }
        headset.sendWhenStreaming(session, ramp(0))
        // The headset's counter moves ahead by five, so the next packet starts at 15 and samples
        // 10 to 14 are lost.
        headset.skipSamples(5)
        headset.sendSamples(ramp(15))
        // Three bytes that the decoder cannot read as a packet.
        headset.sendPacket(byteArrayOf(1, 2, 3))
        // The counter goes back behind what was already received, so the next packet is stale.
        headset.skipSamples(-20)
        headset.sendSamples(ramp(5))
        // A forward skip of 20000 counts as one counter jump rather than as missed samples:
        // missedSamples stays at 5.
        headset.skipSamples(20000)
        headset.sendSamples(ramp(0))
        val got = chunks.await()
        // The five lost samples come as dummy frames ahead of the second packet.
        assertEquals(15, got[1].sampleCount)
        // The 10 real frames plus 5 dummy frames make up the 15.
        assertEquals(5, got[1].isDummy.count { it })
        assertEquals(5L, session.missedSamples.value)
        assertEquals(1L, session.undecodablePackets.value)
        assertEquals(1L, session.stalePackets.value)
        assertEquals(1L, session.sampleCounterJumps.value)
    }

    @Test
    fun rawCaptureWritesOneLinePerPacket() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val session = twoChannels(headset)
        val out = ByteArrayOutputStream()
        val console = System.out
        // captureRawPackets is a flag on DeviceSession itself, so it and System.out are restored
        // in finally even if the block throws, keeping other tests out of capture.
        DeviceSession.captureRawPackets = true
        System.setOut(PrintStream(out, true))
        try {
            val chunk = async { session.stream().first() }
            headset.sendWhenStreaming(session, ramp(0))
            chunk.await()
        } finally {
            System.setOut(console)
            DeviceSession.captureRawPackets = false
        }
        // Exactly one BACAP line must appear, for the single packet sent.
        val line = out.toString().lines().single { it.startsWith("BACAP ") }
        // The line opens with the session's config: MINI template, MINI_V2 hardware, no impedance,
        // 250 Hz, channels 0 and 1 active, and gain 24.
        assertTrue(line, line.startsWith("BACAP template=MINI;hw=MINI_V2;imp=false;srate=250;active=1,1,0,0,0,0,0,0;gain=24,"))
        assertTrue(line, line.contains(";mode=NORMAL;pkt="))
    }

    @Test
    fun aLinkLossEndsTheStream() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val session = twoChannels(headset)
        // Completed on the first chunk, so the link drops only after a chunk has been delivered.
        val received = CompletableDeferred<Unit>()
        val chunks = async { session.stream().onEach { received.complete(Unit) }.toList() }
        headset.sendWhenStreaming(session, ramp(0))
        received.await()
        headset.dropLink()
        // On link loss the stream completes normally, with the one chunk it already had.
        assertEquals(1, chunks.await().size)
        assertEquals(DeviceState.Disconnected, session.state.value)
    }

    @Test
    fun theTimeQueriesAnswerDuringAStreamFromTheMarkAndThenFromTimeSync() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val session = twoChannels(headset)
        // Before any stream, neither the sample index nor time sync gives an answer.
        assertNull(session.sampleIndexAt())
        assertFalse(session.timeSyncInfo().valid)
        val stream = async { session.stream().toList() }
        headset.sendWhenStreaming(session, ramp(0))
        delay(20)
        // Before time sync has its pings the index runs on from the packet mark at 250 Hz.
        val now = session.hostClockNs()
        // 40 ms at 250 Hz is 10 samples; the range 9 to 11 allows for rounding at either end.
        assertTrue(session.sampleIndexAt(now + 40_000_000)!! - session.sampleIndexAt(now)!! in 9L..11L)
        var n = 10
        // Each pass sends ten more frames and waits 40 ms, about ten samples' time at 250 Hz,
        // until time sync reports valid; n then counts every frame sent.
        while (!session.timeSyncInfo().valid) {
            headset.sendSamples(ramp(n))
            n += 10
            delay(40)
        }
        val info = session.timeSyncInfo()
        assertTrue(info.supported)
        // The estimated rate must be within 5 % of 250 Hz.
        assertEquals(250.0, info.sampleRateHz, 12.5)
        val sample = session.sampleNearest()!!
        // The counter runs on at 250 Hz from the last sample sent, up to 40 ms ago.
        assertTrue("$sample after $n samples", sample in (n - 5L)..(n + 15L))
        val host = session.sampleHostTimeNs(sample)
        assertNotNull(host)
        // Mapping that sample back must give a host time within 100 ms of the host clock now.
        assertTrue(kotlin.math.abs(host!! - session.hostClockNs()) < 100_000_000)
        headset.dropLink()
        stream.await()
        // Once the link is gone, sampleNearest gives null.
        assertNull(session.sampleNearest())
    }
}
