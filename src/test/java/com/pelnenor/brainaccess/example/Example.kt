/*
 * The library's example: drives BrainAccessClient as an app would, through the simulated headset
 * in stubs/, and prints each step's result. Robolectric hosts it for SharedPreferences and Log.
 * Run it with: mvn -q test -Dtest=Example
 */
package com.pelnenor.brainaccess.example

import com.pelnenor.brainaccess.core.BrainAccessClient
import com.pelnenor.brainaccess.core.ChargingSettings
import com.pelnenor.brainaccess.core.DeviceState
import com.pelnenor.brainaccess.core.SharedPreferencesConfigStore
import com.pelnenor.brainaccess.headset.SimulatedHeadset
import com.pelnenor.brainaccess.headset.SimulatedTransport
import com.pelnenor.brainaccess.lsl.streamToLsl
import edu.ucsd.sccn.LSL
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Scan, connect, configure, stream, time queries, battery, charging, LSL, firmware update, disconnect. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /** Runs every step once and prints what it gives. */
    @Test
    fun run() = runBlocking {
        val headset = SimulatedHeadset()
        // Robolectric's application gives SharedPreferencesConfigStore a working
        // SharedPreferences.
        val client = BrainAccessClient(SimulatedTransport(headset), SharedPreferencesConfigStore(RuntimeEnvironment.getApplication()))

        val device = client.scan().first()
        println("scan: ${device.name}, model ${device.model}, id ${device.id.value}")
        val session = client.connect(device).getOrThrow()
        println("connect: ${session.state.value}, hardware ${session.hardware}, ${session.info.value}")

        // 1000 Hz is refused, as in ClientTest, and the failure's message is printed.
        val refused = session.configure(session.currentConfig().copy(srate = 1000))
        println("configure at 1000 Hz: refused, ${refused.exceptionOrNull()?.message}")
        // Channels 0 to 3 are made active, keeping the current 250 Hz.
        val config = session.currentConfig().copy(active = List(8) { it < 4 })
        println("configure 4 channels at 250 Hz: ${if (session.configure(config).isSuccess) "accepted" else "failed"}")

        // take(3) ends the stream after three chunks, which is what lets join below return.
        val stream = launch {
            session.stream().take(3).collect { chunk ->
                println("chunk: ${chunk.sampleCount} samples from #${chunk.firstSampleIndex} of ${chunk.channels}, " +
                    "first row ${chunk.samples.take(4).map { "%.2f".format(it) }} uV")
                println("sampleIndexAt(now) during the stream: ${session.sampleIndexAt()}")
            }
        }
        // Runs on the runBlocking coroutine while the launched collector waits for packets.
        sendWhileStreaming(session, headset)
        stream.join()
        println("stream ended: ${session.state.value}, missed samples ${session.missedSamples.value}")

        println("battery gauge: ${session.readBatteryGauge()}")
        headset.setPower(charging = true, chargerConnected = true, batteryLow = false)
        // Gives the power notification time to reach the session before its flows are printed; the
        // tests instead retry until the value arrives.
        delay(50)
        println("charging ${session.charging.value}, charger connected ${session.chargerConnected.value}, battery ${session.battery.value}%")
        println("charging settings: ${session.readChargingSettings()}")
        // getOrThrow stops the example if the write fails.
        session.writeChargingSettings(ChargingSettings(stayOnWhileCharging = true, idlePowerOffMinutes = 60)).getOrThrow()
        println("charging settings after the write: ${session.readChargingSettings()}")

        // Runs in this runBlocking scope and returns its Job, which is cancelled and joined once
        // the packets have been sent.
        val lsl = session.streamToLsl(this)
        sendWhileStreaming(session, headset)
        delay(100)
        lsl.cancel()
        lsl.join()
        // The outlet read back is the last one in LSL.published.
        val outlet = LSL.published.last()
        println("LSL outlet '${outlet.info.name}': ${outlet.info.channel_count} channels at ${outlet.info.nominal_srate} Hz, " +
            "model ${outlet.info.desc().child("acquisition").child_value("model")}, ${outlet.samples.size} samples, " +
            "closed ${outlet.closed}")
        println("LSL first sample ${outlet.samples.first().toList()} at ${outlet.timestamps.first()} s")

        // 1000 bytes in 244-byte chunks, as in FirmwareUpdateTest, gives Transferring at 0, 244,
        // 488, 732, 976 and 1000 between Requesting and Finalizing.
        session.updateFirmware(ByteArray(1000) { it.toByte() }).collect { println("firmware update: $it") }
        println("headset now holds ${headset.firmware?.size} firmware bytes; state ${session.state.value}")

        // Disconnecting by id also removes the session from the client's sessions.
        client.disconnect(session.id)
        println("disconnect: ${session.state.value}, sessions left ${client.sessions.value.size}")
    }

    /** Sends three packets of ten samples each at 250 Hz once the session streams. */
    private suspend fun sendWhileStreaming(session: com.pelnenor.brainaccess.core.DeviceSession, headset: SimulatedHeadset) {
        session.state.first { it == DeviceState.Streaming }
        // A further 300 ms passes after Streaming begins before the first packet is sent.
        delay(300)
        var n = 0
        repeat(3) {
            // n rises once per value rather than once per frame, so the step of 400 runs across
            // channels: the first frame is 4000, 8400, 12800, 17200.
            headset.sendSamples(List(10) { IntArray(4) { c -> 4000 * (c + 1) + 400 * (n++ % 10) } })
            // 40 ms between packets matches ten samples at 250 Hz.
            delay(40)
        }
    }
}
