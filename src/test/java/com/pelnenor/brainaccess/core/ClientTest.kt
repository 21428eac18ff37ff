/*
 * The client and session jobs through BrainAccessClient and the simulated headset: scan, radio
 * state, connect and reuse, configure with its validation and persistence, the battery and
 * charging state, the battery gauge, charging settings, link loss and disconnect.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.headset.SimulatedHeadset
import com.pelnenor.brainaccess.headset.SimulatedTransport
import com.pelnenor.brainaccess.protocol.DeviceHardware
import com.pelnenor.brainaccess.protocol.DeviceModel
import com.pelnenor.brainaccess.protocol.GattUuids
import com.pelnenor.brainaccess.protocol.PacketCodec
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test drives a BrainAccessClient or a hand-built DeviceSession over the simulated headset,
 * then checks the session's flows against what the headset recorded; runBlocking runs each one on
 * the test thread.
 */
class ClientTest {
    @Test
    fun scanFindsTheHeadsetAndBluetoothStateFollowsTheRadio() = runBlocking<Unit> {
        val transport = SimulatedTransport()
        val client = BrainAccessClient(transport)
        // The default SimulatedTransport's scan yields a MINI; first() takes that one result and
        // ends the scan.
        assertEquals(DeviceModel.MINI, client.scan().first().model)
        client.bluetoothState.first { it }
        // Turning the simulated radio off must make bluetoothState emit false; first { !it }
        // suspends until it does, so a flow that ignored the radio would hang the test rather than
        // fail it.
        transport.radioOn.value = false
        client.bluetoothState.first { !it }
    }

    @Test
    fun connectInitializesTheDeviceAndReusesTheLiveSession() = runBlocking<Unit> {
        val headset = SimulatedHeadset(DeviceHardware.HALO_V3, hardwareVersion = "3.0")
        val (client, session) = connect(headset)
        assertEquals(DeviceState.Ready, session.state.value)
        assertEquals(DeviceHardware.HALO_V3, session.hardware)
        assertEquals("SIM-0001", session.info.value?.serialNumber)
        assertEquals(80f, session.battery.value)
        assertEquals(false, session.charging.value)
        // With nothing stored for this device, connect writes the HALO model's default config,
        // encoded by PacketCodec, to the headset.
        assertArrayEquals(PacketCodec.encodeConfig(DeviceModel.HALO.defaultConfig()), headset.config)
        // A second connect to the same device returns the very same session object, and the client
        // still holds only one session.
        assertSame(session, client.connect(headset.discovered).getOrThrow())
        assertEquals(setOf(session.id), client.sessions.value.keys)
    }

    @Test
    fun aFailedConnectOrInitializeReachesTheCallerAsAFailedResult() = runBlocking<Unit> {
        val client = BrainAccessClient(SimulatedTransport())
        // A device built by hand instead of taken from a scan; connecting to it must come back as
        // a failed Result, not as a thrown exception.
        val stranger = DiscoveredDevice(DeviceId("00:00:5E:00:53:FF"), "BA MINI other", DeviceModel.MINI)
        assertTrue(client.connect(stranger).isFailure)
        // A headset without the battery service fails its initialize and is let go.
        val headset = SimulatedHeadset(missing = setOf(GattUuids.BATTERY_LEVEL_CHARACTERISTIC))
        // A separate client over a headset lacking the battery level characteristic, so the link
        // comes up and the failure comes from initialize.
        val failed = BrainAccessClient(SimulatedTransport(headset)).connect(headset.discovered)
        assertTrue(failed.isFailure)
        // The failed initialize leaves the simulated headset disconnected.
        assertFalse(headset.connected.value)
        // This checks the first client, whose connect to the hand-built device failed, and expects
        // it to hold no session.
        assertTrue(client.sessions.value.isEmpty())
    }

    @Test
    fun configureValidatesBeforeWritingAndPersistsWhatTheDeviceAccepts() = runBlocking<Unit> {
        val store = InMemoryConfigStore()
        val headset = SimulatedHeadset()
        val (_, session) = connect(headset, store)
        val written = headset.config
        val default = session.currentConfig()
        // Three configs the session must refuse: 1000 Hz, no active channel, and the HALO model's
        // default on a headset whose own default differs.
        for (bad in listOf(default.copy(srate = 1000), default.copy(active = List(8) { false }), DeviceModel.HALO.defaultConfig())) {
            assertTrue(session.configure(bad).isFailure)
            // assertSame rather than content equality: the headset still holds the same array
            // object, so no write reached it at all.
            assertSame(written, headset.config)
            assertEquals(default, store.load(session.id))
        }
        // 500 Hz with channels 0 to 2 active is accepted, stored under the session id, and becomes
        // the current config.
        val good = default.copy(srate = 500, active = List(8) { it < 3 })
        assertTrue(session.configure(good).isSuccess)
        assertEquals(good, store.load(session.id))
        assertEquals(good, session.currentConfig())
        // The saved config is applied on the next connect.
        session.disconnect()
        val (_, again) = connect(headset, store)
        assertEquals(good, again.currentConfig())
        // On reconnect, the stored config, not the model default, is the one encoded and written
        // to the headset.
        assertArrayEquals(PacketCodec.encodeConfig(good), headset.config)
    }

    @Test
    fun aConfigTheDeviceRejectsIsNeitherKeptNorStored() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val (_, session) = connect(headset)
        val store = InMemoryConfigStore()
        // The status characteristic reports a rejection after every write.
        val rejecting = object : GattConnection by headset {
            // Every read other than the stream status characteristic passes through to the
            // headset; that one always returns the single byte 2.
            override suspend fun read(characteristic: String): ByteArray =
                if (characteristic == GattUuids.STREAM_STATUS_CHARACTERISTIC) byteArrayOf(2) else headset.read(characteristic)
        }
        // Built directly rather than through the client, so it uses the fresh store above and the
        // rejecting connection; GlobalScope gives it a scope that lives outside the test.
        val other = DeviceSession(session.id, session.name, session.model, rejecting, store, kotlinx.coroutines.GlobalScope)
        assertTrue(other.initialize().exceptionOrNull() is BrainAccessError.ConfigRejected)
        assertTrue(other.state.value is DeviceState.Error)
        // The store was empty before initialize, so null here shows that the rejected config was
        // never saved.
        assertNull(store.load(session.id))
    }

    @Test
    fun batteryAndPowerStateFollowTheNotifications() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val (_, session) = connect(headset)
        // The watchers subscribe on their own threads after connect: notify until each one hears.
        while (session.battery.value != 42f) { headset.setBattery(42); delay(10) }
        // Retried until batteryLow reads true; charging and chargerConnected are then checked
        // without waiting, so they must already hold the values from the same setPower call.
        while (session.batteryLow.value != true) { headset.setPower(charging = true, chargerConnected = true, batteryLow = true); delay(10) }
        assertEquals(true, session.charging.value)
        assertEquals(true, session.chargerConnected.value)
        headset.setPower(charging = false, chargerConnected = false, batteryLow = false)
        // A single setPower is enough here because the watchers have already heard earlier
        // notifications.
        session.batteryLow.first { it == false }
        assertEquals(false, session.charging.value)
        assertEquals(false, session.chargerConnected.value)
    }

    @Test
    fun batteryGaugeDecodesTheThreeReadsAndIsNullWithoutTheGauge() = runBlocking<Unit> {
        val headset = SimulatedHeadset().apply { voltageMv = 3712f; currentMa = -250f; healthPct = 93 }
        val (_, session) = connect(headset)
        // The fourth field, 80, is the battery level that the simulated headset starts at, as in
        // the connect test.
        assertEquals(BatteryGauge(3712f, -250f, 93f, 80f), session.readBatteryGauge())
        // Without the battery energy status characteristic, the gauge is null rather than an
        // error.
        val (_, bare) = connect(SimulatedHeadset(missing = setOf(GattUuids.BATTERY_ENERGY_STATUS_CHARACTERISTIC)))
        assertNull(bare.readBatteryGauge())
    }

    @Test
    fun chargingSettingsAreReadAndWrittenWhereTheDeviceHasThem() = runBlocking<Unit> {
        val (_, session) = connect()
        // The simulated headset's starting settings are stay-on off and 30; then 255 is written
        // and read back unchanged.
        assertEquals(ChargingSettings(false, 30), session.readChargingSettings())
        assertTrue(session.writeChargingSettings(ChargingSettings(true, 255)).isSuccess)
        assertEquals(ChargingSettings(true, 255), session.readChargingSettings())
        val (_, bare) = connect(SimulatedHeadset(missing = setOf(GattUuids.IDLE_POWER_OFF_CHARACTERISTIC)))
        assertNull(bare.readChargingSettings())
        // Where the idle power-off characteristic is missing, a read gives null and a write gives
        // a failed Result.
        assertTrue(bare.writeChargingSettings(ChargingSettings(true, 10)).isFailure)
    }

    @Test
    fun aLinkLossMarksTheSessionDisconnected() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val (_, session) = connect(headset)
        headset.dropLink()
        session.state.first { it == DeviceState.Disconnected }
        // Link loss cancels the session's job as well as changing its state.
        assertTrue(session.job.isCancelled)
    }

    @Test
    fun disconnectAndDisconnectAllReleaseTheSessions() = runBlocking<Unit> {
        val headset = SimulatedHeadset()
        val (client, session) = connect(headset)
        client.disconnect(session.id)
        assertEquals(DeviceState.Disconnected, session.state.value)
        assertFalse(headset.connected.value)
        assertTrue(client.sessions.value.isEmpty())
        // The same device can be connected again after a disconnect, giving a new session that
        // disconnectAll then releases.
        val again = client.connect(headset.discovered).getOrThrow()
        client.disconnectAll()
        assertEquals(DeviceState.Disconnected, again.state.value)
        assertTrue(client.sessions.value.isEmpty())
    }
}
