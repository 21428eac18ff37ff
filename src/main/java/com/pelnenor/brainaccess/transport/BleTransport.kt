/*
 * The Transport over Android Bluetooth LE. scan runs the adapter's LE scanner and reports each
 * result whose advertised name DeviceModel knows. bluetoothState follows the adapter's state
 * broadcasts, starting from its current state. connect connects a BrainAccessBleManager to the
 * device and hands it on as a NordicGattConnection; a failure comes back as a failed Result and
 * the manager is closed.
 */
package com.pelnenor.brainaccess.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.pelnenor.brainaccess.core.BrainAccessError
import com.pelnenor.brainaccess.core.DeviceId
import com.pelnenor.brainaccess.core.DiscoveredDevice
import com.pelnenor.brainaccess.core.GattConnection
import com.pelnenor.brainaccess.core.Transport
import com.pelnenor.brainaccess.protocol.DeviceModel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * [Transport] over the Bluetooth LE radio of [context]. The caller must hold
 * [BlePermissions.required].
 */
class BleTransport(private val context: Context) : Transport {
    private val adapter: BluetoothAdapter?
        get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Devices whose advertised name [DeviceModel.fromAdvertisedName] knows, as the scanner
     * reports them; ends with [BrainAccessError.BluetoothOff] when there is no scanner and with
     * [BrainAccessError.MissingPermission] without the scan permission.
     */
    override fun scan(): Flow<DiscoveredDevice> = callbackFlow {
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: throw BrainAccessError.BluetoothOff
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val name = result.scanRecord?.deviceName ?: return
                val model = DeviceModel.fromAdvertisedName(name) ?: return
                trySend(DiscoveredDevice(DeviceId(result.device.address), name, model, result.rssi))
            }

            override fun onScanFailed(errorCode: Int) {
                close(IllegalStateException("BLE scan failed with error $errorCode"))
            }
        }
        try {
            scanner.startScan(callback)
        } catch (e: SecurityException) {
            throw BrainAccessError.MissingPermission
        }
        awaitClose { runCatching { scanner.stopScan(callback) } }
    }

    /** `true` while the adapter is on, starting with its current state. */
    override fun bluetoothState(): Flow<Boolean> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                trySend(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON)
            }
        }
        context.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        trySend(adapter?.isEnabled == true)
        awaitClose { context.unregisterReceiver(receiver) }
    }

    /** Connects to the device whose address is [id]. */
    override suspend fun connect(id: DeviceId): Result<GattConnection> {
        val manager = BrainAccessBleManager(context)
        return runCatching {
            val device = (adapter ?: throw BrainAccessError.BluetoothOff).getRemoteDevice(id.value)
            manager.connectTo(device)
            NordicGattConnection(id, manager)
        }.onFailure { manager.close() }
    }
}
