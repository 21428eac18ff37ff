/*
 * The wire rules the jobs rest on: the config blob, packet decoding with its gap, stale and
 * error paths, the time-sync reply, device identification, the battery gauge bytes and the
 * stored config JSON.
 */
package com.pelnenor.brainaccess.protocol

import com.pelnenor.brainaccess.core.BatteryGauge
import com.pelnenor.brainaccess.core.ConfigCodec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    /**
     * Channels 0 and 2 are active with gains 24 and 12, and bias is set on channel 2 only.
     * Inactive gains are still nonzero here, so the encoder has to zero them.
     */
    private val config = DeviceModel.MINI.defaultConfig().copy(
        active = List(8) { it == 0 || it == 2 },
        gain = listOf(24, 8, 12, 8, 8, 8, 8, 8),
        bias = List(8) { it == 2 },
    )

    /** A HALO_V2 (no IMU) signal packet for [config]: seeds, deltas of +1 and -1 code, contact, counter. */
    private fun packet(last: Int, seeds: IntArray = intArrayOf(0x000100, 0xFFFFFF)): ByteArray {
        // Each seed is written as three little-endian bytes; toByte later keeps only the low byte
        // of each shifted value. 0x000100 is 256, and 0xFFFFFF is -1 as a signed 24-bit value.
        val seedBytes = seeds.flatMap { v -> listOf(v, v shr 8, v shr 16) }
        // One more item per channel: codes 0x001 and 0xFFF, packed into three bytes.
        val deltas = listOf(0x00, 0x1F, 0xFF)
        val counter = listOf(last, last shr 8, last shr 16, last shr 24)
        // 0b101 marks contact on channels 0 and 2. The counter is the packet's last sample index,
        // little-endian. The trailing 6 is three bytes per active channel.
        return (seedBytes + deltas + listOf(0b101) + counter + listOf(6)).map { it.toByte() }.toByteArray()
    }

    private fun decode(packet: ByteArray, state: DecodeState, cfg: DeviceConfig = config): Pair<Boolean, List<EegFrame>> {
        val frames = ArrayList<EegFrame>()
        // decode reports the packet's validity as its return value and hands each frame to the
        // callback.
        val ok = PacketCodec.decode(packet, cfg, state, hardware = DeviceHardware.HALO_V2) { frames.add(it) }
        return ok to frames
    }

    @Test
    fun theConfigBlobZeroesInactiveGainsAndCodesBiasAndRate() {
        // Expected bytes: impedance off, then gains with channel 1's 8 zeroed, then the bias
        // bitmask 0b100, then rate code 6 for 250 Hz.
        assertArrayEquals(byteArrayOf(0, 24, 0, 12, 0, 0, 0, 0, 0, 0b100, 6), PacketCodec.encodeConfig(config))
        // An impedance mode that cannot measure at 1000 Hz runs the device at 250 Hz.
        val imp = DeviceModel.EXG8.defaultConfig().copy(srate = 1000, impedanceMode = ImpedanceMode.HZ_7_8)
        assertEquals(250, imp.deviceSrate)
        assertEquals(6.toByte(), PacketCodec.encodeConfig(imp).last())
        // 31.2 Hz impedance keeps the 1000 Hz rate, code 4.
        assertEquals(4.toByte(), PacketCodec.encodeConfig(imp.copy(impedanceMode = ImpedanceMode.HZ_31_2)).last())
    }

    @Test
    fun aPacketDecodesSeedsAndDeltasToMicrovolts() {
        // With anchorOnNextPacket, the first packet sets the sample cursor instead of being
        // checked against it.
        val state = DecodeState(anchorOnNextPacket = true)
        val (ok, frames) = decode(packet(last = 101), state)
        assertTrue(ok)
        // Counter 101 is the packet's final index, so its two frames are 100 and 101.
        assertEquals(listOf(100L, 101L), frames.map { it.sampleIndex })
        // The conversion is counts over 2^23 - 1, times 4.5 V over the gain, scaled to µV.
        val scale = { counts: Int, gain: Int -> (counts.toFloat() / 8388607 * (4.5f / gain) * 1e6).toFloat() }
        assertArrayEquals(floatArrayOf(scale(256, 24), scale(-1, 12)), frames[0].samples, 1e-3f)
        assertArrayEquals(floatArrayOf(scale(260, 24), scale(-5, 12)), frames[1].samples, 1e-3f)
        // lastSample holds 102, one past the final index.
        assertEquals(102, state.lastSample)
    }

    @Test
    fun gapsAreFilledWithDummyFramesAndOldOrBrokenPacketsAreCounted() {
        val state = DecodeState(anchorOnNextPacket = true)
        decode(packet(last = 101), state)
        // The cursor expects 102, but this packet covers 105 and 106, so 102, 103 and 104 become
        // dummies.
        val (_, filled) = decode(packet(last = 106), state)
        assertEquals(listOf(true, true, true, false, false), filled.map { it.isDummy })
        assertEquals(listOf(102L, 103L, 104L, 105L, 106L), filled.map { it.sampleIndex })
        // A packet the cursor has passed is dropped as stale.
        val (staleOk, stale) = decode(packet(last = 101), state)
        assertTrue(staleOk && stale.isEmpty())
        assertEquals(1L, state.stalePackets)
        // A gap of eight seconds or more jumps instead of filling.
        val (_, jumped) = decode(packet(last = 107 + 250 * 8 + 1), state)
        assertEquals(2, jumped.size)
        assertEquals(1L, state.counterJumps)
        // A three-byte packet and a config with no active channel both make decode return false.
        assertFalse(decode(byteArrayOf(1, 2, 3), state).first)
        assertFalse(decode(packet(last = 5), state, config.copy(active = List(8) { false }, gain = List(8) { 0 })).first)
    }

    @Test
    fun aTimeSyncReplyParsesOnlyAtItsSizeAndVersion() {
        val reply = ByteArray(20).also {
            it[0] = 1; it[1] = 5; it[2] = 7; it[3] = 9
            // Bytes 12 and 15 give 0x80000001. The high bit shows the field is read unsigned into
            // a Long.
            it[4] = 0x10; it[8] = 0x20; it[12] = 0x01; it[15] = 0x80.toByte(); it[16] = 6
        }
        assertEquals(TimeSyncReply(5, 7, 9, 0x10, 0x20, 0x80000001L, 6), TimeSyncBlock.parse(reply))
        // A reply one byte short is refused, and so is one whose first byte is 2 instead of 1.
        assertNull(TimeSyncBlock.parse(reply.copyOf(19)))
        assertNull(TimeSyncBlock.parse(reply.copyOf().also { it[0] = 2 }))
    }

    @Test
    fun devicesAreKnownByTheirAdvertisedNameAndModelNumber() {
        // Without the "BA " prefix the name is not recognised.
        assertEquals(DeviceModel.HALO, DeviceModel.fromAdvertisedName("BA HALO 12"))
        assertNull(DeviceModel.fromAdvertisedName("HALO 12"))
        // Model number " 4" is trimmed. Hardware version 2.x maps to HALO_V2 and 3.0 to HALO.
        assertEquals(DeviceHardware.HALO_V2, DeviceHardware.fromDeviceInfo(" 4", "2.1"))
        assertEquals(DeviceHardware.HALO, DeviceHardware.fromDeviceInfo("4", "3.0"))
        assertNull(DeviceHardware.fromDeviceInfo("x", null))
        assertTrue(DeviceHardware.EXG8.carries(DeviceModel.MINI))
    }

    @Test
    fun theBatteryGaugeNeedsTheEnergyBytesAndReadsHalfFloats() {
        // After the flag byte come little-endian halves 0x3C00 = 1.0 and 0xC000 = -2.0.
        val energy = byteArrayOf(0, 0x00, 0x3C, 0x00, 0xC0.toByte())
        // The fourth byte of the first array gives 55. The one-byte second array leaves the third
        // field null.
        assertEquals(BatteryGauge(1f, -2f, null, 55f), BatteryGauge.decode(byteArrayOf(0, 0, 0, 55), byteArrayOf(0), energy))
        // Energy bytes cut to four make decode return null.
        assertNull(BatteryGauge.decode(null, null, energy.copyOf(4)))
        // 0x0001 is the smallest subnormal half, 2^-24.
        assertEquals(5.9604645e-8f, BatteryGauge.float16ToFloat(0x0001))
    }

    @Test
    fun theStoredConfigJsonRoundTripsAndReadsTheLegacyImpedanceFlag() {
        val exg = DeviceModel.EXG8.defaultConfig().copy(srate = 2000, impedanceMode = ImpedanceMode.DR_DIV4)
        assertEquals(exg, ConfigCodec.fromJson(ConfigCodec.toJson(exg)))
        // A boolean impedanceMode must still load, as must an unknown key and an extra "X"
        // channel.
        val legacy = ConfigCodec.toJson(config).replace("\"impedanceMode\":\"OFF\"", "\"impedanceMode\":true")
            .replace("\"channels\":[", "\"other\":1,\"channels\":[\"X\",")
        val read = ConfigCodec.fromJson(legacy)
        assertEquals(ImpedanceMode.HZ_7_8, read.impedanceMode)
        // The extra "X" is dropped, and the model's own channel list is read back.
        assertEquals(DeviceModel.MINI.channels, read.channels)
    }
}
