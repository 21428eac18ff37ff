/*
 * The stream metadata and the LSL outlet: streamToLsl through the LSL replacement in stubs/, the
 * JSON forms of the metadata, and the outlet's channel contract.
 */
package com.pelnenor.brainaccess.lsl

import com.pelnenor.brainaccess.core.DeviceState
import com.pelnenor.brainaccess.core.connect
import com.pelnenor.brainaccess.core.lslContractChannels
import com.pelnenor.brainaccess.core.sendWhenStreaming
import com.pelnenor.brainaccess.core.streamMetadata
import com.pelnenor.brainaccess.headset.SimulatedHeadset
import com.pelnenor.brainaccess.protocol.DeviceHardware
import com.pelnenor.brainaccess.protocol.OutputMode
import edu.ucsd.sccn.LSL
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LslTest {
    @Test
    fun streamToLslPublishesTheHeaderAndEveryChunkStampedFromTheDeviceClock() = runBlocking<Unit> {
        val headset = SimulatedHeadset(DeviceHardware.EXG8)
        val (_, session) = connect(headset)
        // Only the first two of the eight channels are switched on, so F3 and F4 are the only EEG
        // channels, which gives the 14 channels counted below.
        session.configure(session.currentConfig().copy(active = List(8) { it < 2 })).getOrThrow()
        // With the digital input on, the outlet gains a digital column, and the headset adds a
        // level byte block to each packet.
        val job = session.streamToLsl(this, digitalInput = true)
        // The outlet that streamToLsl has just published is taken here, before any packet is sent.
        val outlet = LSL.published.last()
        // sendSamples throws unless the headset is streaming, so this wait must come first.
        headset.sendWhenStreaming(session)
        // Chunks wait in the stamper until time sync can place their samples.
        while (outlet.samples.isEmpty()) {
            // Each packet carries ten frames. Channel 0 ramps 0, 400, …, 3600 counts, and channel
            // 1 stays at -400. The steps are multiples of 4, so the delta encoding carries them
            // exactly.
            headset.sendSamples(List(10) { intArrayOf(400 * it, -400) })
            delay(40)
        }
        job.cancel()
        job.join()
        // Cancelling the job stops the stream, returns the session to Ready and closes the outlet.
        assertEquals(DeviceState.Ready, session.state.value)
        assertTrue(outlet.closed)
        // 2 EEG, 2 contact, 3 accel, 3 gyro, digital, sample, streaming, battery.
        assertEquals(14, outlet.info.channel_count)
        val desc = outlet.info.desc()
        assertEquals("EXG8", desc.child("acquisition").child_value("model_variant"))
        assertEquals(listOf("F3", "F4", "F3_contact"), desc.child("channels").children.take(3).map { it.child_value("label") })
        assertEquals("1.16", desc.child("versions").child_value("liblsl"))
        // Samples reach the outlet as whole ten-frame chunks only.
        assertEquals(0, outlet.samples.size % 10)
        val row = outlet.samples[3]
        // Row 3 holds 400 × 3 = 1200 counts. At gain 8 that is 1200 / 8388607 × 4.5 / 8 × 1e6 ≈
        // 80.47 µV.
        assertEquals(1200 / 8388607.0 * (4.5 / 8) * 1e6, row[0], 1e-3)
        // Columns 2 to 13: both contacts on, accel at rest with 1 g on Z, gyro zero, digital low,
        // sample 3, streaming 1 and battery 80 %. The sample column expects the first published
        // chunk to start at counter 0, which a stream start resets.
        assertArrayEquals(doubleArrayOf(1.0, 1.0, 0.0, 0.0, 9.80665, 0.0, 0.0, 0.0, 0.0, 3.0, 1.0, 80.0), row.copyOfRange(2, 14), 1e-4)
        // Stamped from the device clock: one sample period apart.
        assertEquals(0.004, outlet.timestamps[4] - outlet.timestamps[3], 0.0004)
    }

    @Test
    fun theMetadataIsValidJsonWithItsNestedGroups() = runBlocking<Unit> {
        val (_, session) = connect(SimulatedHeadset(DeviceHardware.HALO_V2, hardwareVersion = "2.0"))
        val channels = listOf("O1", "O2", "Fp2", "Fp1").lslContractChannels(false, false, true, false)
        // The app value holds a quote, a backslash and a newline, so the check at 74 exercises
        // toJson's escaping.
        val metadata = session.streamMetadata(channels, OutputMode.NORMAL, mapOf("app" to "quote \" and \\ \n"))
        val json = Json.parseToJsonElement(metadata.toJson()).jsonObject
        assertEquals("HALO_V2", json["model_variant"]!!.jsonPrimitive.content)
        // jsonPrimitive.content gives "250.0" whether the rate is written as a number or as a
        // string.
        assertEquals("250.0", json["sampling_rate"]!!.jsonPrimitive.content)
        val fp1 = json["channels"]!!.jsonArray[3].jsonObject
        assertEquals("kOhm", fp1["unit"]!!.jsonPrimitive.content)
        assertEquals("Pad", fp1["hardware"]!!.jsonObject["surface"]!!.jsonPrimitive.content)
        assertEquals("quote \" and \\ \n", json["versions"]!!.jsonObject["app"]!!.jsonPrimitive.content)
        val template = json["brainaccess"]!!.jsonObject["template_json"]!!.jsonObject
        assertEquals(listOf("Fp2", "Fp1"), template["electrode_pad_channels"]!!.jsonArray.map { it.jsonPrimitive.content })
        // The template is embedded as a nested object, not a quoted string, and it matches the
        // template serialized on its own.
        assertEquals(template, Json.parseToJsonElement(metadata.brainaccess!!.templateJson.toJson()))
    }

    @Test
    fun theOutletRefusesChannelsOutsideTheContract() = runBlocking<Unit> {
        val (_, session) = connect()
        val channels = listOf("F3").lslContractChannels(true, false, false, false)
        // Dropping the last contract channel leaves metadata the outlet constructor rejects with
        // IllegalArgumentException.
        val metadata = session.streamMetadata(channels.dropLast(1), OutputMode.NORMAL, emptyMap())
        assertTrue(runCatching { BrainAccessLslOutlet("s", "id", metadata) }.exceptionOrNull() is IllegalArgumentException)
    }
}
