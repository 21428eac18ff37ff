/*
 * The Android BLE transport under Robolectric's Bluetooth shadows: a scan result becomes a
 * discovered device, the radio state follows the adapter, and a connect that cannot reach its
 * device fails as a Result.
 */
package com.pelnenor.brainaccess.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import com.pelnenor.brainaccess.core.DeviceId
import com.pelnenor.brainaccess.protocol.DeviceModel
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleTransportTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val transport = BleTransport(context)

    /** An advertisement carrying the complete local name [name]. */
    private fun advertisement(name: String): ScanRecord {
        // The length byte counts the type byte plus the name bytes. Type 0x09 is the complete
        // local name.
        val bytes = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        // parseFromBytes is not in the public SDK, so it is called by reflection.
        return ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
    }

    @Test
    fun aScanResultWithAKnownNameBecomesADiscoveredDevice() = runBlocking<Unit> {
        shadowOf(adapter).setEnabled(true)
        // UNDISPATCHED runs scan up to its first suspension, so the scanner callback is registered
        // before the test looks it up.
        val found = async(start = CoroutineStart.UNDISPATCHED) { transport.scan().first() }
        yield()
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // "Other" is not a known model name and is skipped, so first() receives the MIDI result.
        callback.onScanResult(0, ScanResult(device, advertisement("Other"), -40, 0))
        callback.onScanResult(0, ScanResult(device, advertisement("BA MIDI 7"), -61, 0))
        val discovered = found.await()
        assertEquals(DeviceId("00:11:22:33:44:55"), discovered.id)
        assertEquals(DeviceModel.MIDI, discovered.model)
        assertEquals(-61, discovered.rssi)
        // Once first() completes, the flow's cancellation stops the scan and unregisters the
        // callback.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun bluetoothStateFollowsTheAdapter() = runBlocking<Unit> {
        shadowOf(adapter).setEnabled(true)
        // The two states expected are the adapter's current state, then the broadcast change.
        val states = async(start = CoroutineStart.UNDISPATCHED) { transport.bluetoothState().take(2).toList() }
        yield()
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        // The broadcast reaches its receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), states.await())
    }

    @Test
    fun aConnectThatCannotReachItsDeviceFailsAsAResult() = runBlocking<Unit> {
        // The malformed address comes back as a failed Result rather than a thrown exception.
        assertTrue(transport.connect(DeviceId("not an address")).isFailure)
    }
}
