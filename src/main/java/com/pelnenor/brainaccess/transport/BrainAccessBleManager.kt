/*
 * Manages one BLE link to the device: it finds the device's characteristics when it connects and
 * runs reads, writes, notification setup and link tuning as suspend calls. During service
 * discovery, isRequiredServiceSupported fills a map of characteristics keyed by upper-cased UUID.
 * Every attribute operation looks its characteristic up in that map, so all of them fail with
 * NotConnected until discovery succeeds or after the services are invalidated. Link details (MTU,
 * PHY, connection parameters) build up in one shared state flow that callbacks and request results
 * update. Any failure reaches callers as a BrainAccessError through mapErrors.
 */
package com.pelnenor.brainaccess.transport

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.Build
import android.util.Log

import com.pelnenor.brainaccess.core.BrainAccessError
import com.pelnenor.brainaccess.core.LinkInfo
import com.pelnenor.brainaccess.core.TimedRead
import com.pelnenor.brainaccess.protocol.GattUuids

import java.util.HashMap
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update

import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.ConnectionPriorityRequest
import no.nordicsemi.android.ble.PhyRequest
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.exception.BluetoothDisabledException
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException
import no.nordicsemi.android.ble.exception.InvalidRequestException
import no.nordicsemi.android.ble.exception.RequestFailedException
import no.nordicsemi.android.ble.ktx.asFlow
import no.nordicsemi.android.ble.ktx.stateAsFlow
import no.nordicsemi.android.ble.ktx.suspend
import no.nordicsemi.android.ble.ktx.state.ConnectionState

/**
 * The BLE layer, built on the Nordic BLE Library. It discovers the device's characteristics
 * and exposes GATT operations as suspend functions, mapping the library's exceptions
 * into [BrainAccessError].
 */
class BrainAccessBleManager(context: Context) : BleManager(context) {

    /**
     * Keys are UUID strings upper-cased by key(). The map is filled during discovery and emptied
     * on every discovery pass and on invalidation, so it only holds characteristics of the current
     * connection.
     */
    private val characteristics = HashMap<String, BluetoothGattCharacteristic>()
    /**
     * Starts from the defaults of LinkInfo() and is changed only through copy(), so each update
     * keeps the fields it does not touch.
     */
    private val _link = MutableStateFlow(LinkInfo())

    init {
        // Below API 26 no listener is registered, so interval, latency and timeout keep their
        // LinkInfo() defaults for the whole connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setConnectionParametersListener { _, interval, latency, timeout ->
                _link.update { it.copy(intervalUnits = interval, latency = latency, supervisionTimeoutUnits = timeout) }
            }
        }
    }

    /** Link details (MTU, PHY, connection parameters); connection parameters are tracked on API 26+. */
    fun link(): StateFlow<LinkInfo> = _link.asStateFlow()

    // Only warnings and above from the Nordic library reach the log.
    override fun getMinLogPriority(): Int = Log.WARN

    /**
     * Everything the library logs at WARN or above goes to logcat under one tag, at the library's
     * own priority.
     */
    override fun log(priority: Int, message: String) {
        Log.println(priority, "BA-BLE", message)
    }

    /**
     * The map is cleared before it is filled again, so no characteristic from an earlier
     * connection survives a new discovery.
     */
    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        characteristics.clear()
        // If this service is absent, the method returns false at once and the library treats the
        // device as unsupported.
        val ba = gatt.getService(UUID.fromString(GattUuids.STREAM_SERVICE)) ?: return false
        put(ba, GattUuids.STREAM_CONTROL_CHARACTERISTIC)
        put(ba, GattUuids.CHANNELS_CONFIG_CHARACTERISTIC)
        put(ba, GattUuids.STREAM_DATA_CHARACTERISTIC)
        put(ba, GattUuids.STREAM_STATUS_CHARACTERISTIC)
        put(ba, GattUuids.OUTPUT_MODE_CHARACTERISTIC)
        // The later services are optional: a missing service or characteristic is skipped, and
        // callers can check for it with has().
        gatt.getService(UUID.fromString(GattUuids.BATTERY_SERVICE))?.let {
            put(it, GattUuids.BATTERY_LEVEL_CHARACTERISTIC)
            put(it, GattUuids.BATTERY_LEVEL_STATUS_CHARACTERISTIC)
            put(it, GattUuids.BATTERY_ENERGY_STATUS_CHARACTERISTIC)
            put(it, GattUuids.BATTERY_HEALTH_STATUS_CHARACTERISTIC)
        }
        gatt.getService(UUID.fromString(GattUuids.DEVICE_INFORMATION_SERVICE))?.let {
            put(it, GattUuids.MANUFACTURER_NAME_CHARACTERISTIC)
            put(it, GattUuids.MODEL_NUMBER_CHARACTERISTIC)
            put(it, GattUuids.HARDWARE_VERSION_CHARACTERISTIC)
            put(it, GattUuids.FIRMWARE_VERSION_CHARACTERISTIC)
            put(it, GattUuids.SERIAL_NUMBER_CHARACTERISTIC)
        }
        gatt.getService(UUID.fromString(GattUuids.FIRMWARE_UPDATE_SERVICE))?.let {
            put(it, GattUuids.FIRMWARE_UPDATE_CONTROL_CHARACTERISTIC)
            put(it, GattUuids.FIRMWARE_UPDATE_STATUS_CHARACTERISTIC)
            put(it, GattUuids.FIRMWARE_UPDATE_PACKET_CHARACTERISTIC)
        }
        gatt.getService(UUID.fromString(GattUuids.CHARGING_SETTINGS_SERVICE))?.let {
            put(it, GattUuids.STAY_ON_WHILE_CHARGING_CHARACTERISTIC)
            put(it, GattUuids.IDLE_POWER_OFF_CHARACTERISTIC)
        }
        gatt.getService(UUID.fromString(GattUuids.STREAM_OPTIONS_SERVICE))?.let {
            put(it, GattUuids.STREAM_OPTIONS_CHARACTERISTIC)
        }
        gatt.getService(UUID.fromString(GattUuids.TIME_SYNC_SERVICE))?.let {
            put(it, GattUuids.TIME_SYNC_CHARACTERISTIC)
        }
        // Only three characteristics of the first service are required; the other two found there
        // may be missing without failing discovery.
        return has(GattUuids.STREAM_CONTROL_CHARACTERISTIC) &&
            has(GattUuids.CHANNELS_CONFIG_CHARACTERISTIC) &&
            has(GattUuids.STREAM_DATA_CHARACTERISTIC)
    }

    /**
     * Nothing is queued at connect time. Notifications stay off until a caller enables them with
     * setNotify.
     */
    override fun initialize() = Unit

    /**
     * After this, every attribute call throws NotConnected until services are discovered again.
     */
    override fun onServicesInvalidated() {
        characteristics.clear()
    }

    /** Connect with a bounded number of retries, without auto-connect. */
    suspend fun connectTo(device: BluetoothDevice) = mapErrors("connect") {
        // It goes through mapErrors but not attributeOp, so unlike the attribute operations,
        // cancelling the caller can abort an ongoing connect.
        connect(device)
            .retry(CONNECT_RETRIES, CONNECT_RETRY_DELAY_MS)
            .timeout(CONNECT_TIMEOUT_MS)
            .useAutoConnect(false)
            .suspend()
    }

    /** Request the MTU and publish the granted value on [link]. */
    suspend fun requestMtuTo(mtu: Int): Int {
        val granted = mapErrors("requestMtu") { requestMtu(mtu).suspend() }
        _link.update { it.copy(mtu = granted) }
        return granted
    }

    /**
     * Ask the link for high throughput: high connection priority and the 2M PHY, each
     * best-effort — a failure of either is ignored. The PHY in use surfaces on [link].
     */
    suspend fun requestHighThroughput() {
        runCatching { requestConnectionPriority(ConnectionPriorityRequest.CONNECTION_PRIORITY_HIGH).suspend() }
        // Each request has its own runCatching, so a failed priority request does not stop the PHY
        // request.
        runCatching {
            setPreferredPhy(PhyRequest.PHY_LE_2M_MASK, PhyRequest.PHY_LE_2M_MASK, PhyRequest.PHY_OPTION_NO_PREFERRED)
                .with { _, tx, rx -> _link.update { it.copy(txPhy = tx, rxPhy = rx) } }
                .suspend()
        }
        // The PHY is read back after the preference request, so link reflects the PHY in use even
        // when setPreferredPhy failed.
        runCatching {
            readPhy().with { _, tx, rx -> _link.update { it.copy(txPhy = tx, rxPhy = rx) } }.suspend()
        }
    }

    /**
     * If the value callback never set a value, the result is an empty array and no error is
     * raised.
     */
    suspend fun readCharacteristic(uuid: String): ByteArray = attributeOp("read ${GattUuids.nameOf(uuid)}") {
        var value: ByteArray? = null
        readCharacteristic(characteristic(uuid))
            .with { _, data -> value = data.value }
            .suspend()
        value ?: ByteArray(0)
    }

    /**
     * Read a characteristic as a timed operation: the value plus the time just before the
     * read request is issued ([before]) and the time the value arrived ([with]).
     */
    suspend fun readCharacteristicTimed(uuid: String): TimedRead = attributeOp("read ${GattUuids.nameOf(uuid)}") {
        var value: ByteArray? = null
        // The start time is set here too, so it has a value even if the before callback does not
        // run. The receive time stays 0 if no value arrives.
        var sentNs = System.nanoTime()
        var receivedNs = 0L
        val request = readCharacteristic(characteristic(uuid))
        request.before { sentNs = System.nanoTime() }
        request.with { _, data -> receivedNs = System.nanoTime(); value = data.value }
        request.suspend()
        TimedRead(value ?: ByteArray(0), sentNs, receivedNs)
    }

    suspend fun writeCharacteristic(uuid: String, value: ByteArray) = attributeOp("write ${GattUuids.nameOf(uuid)}") {
        // WRITE_TYPE_DEFAULT is a write with response, so the call returns only after the device
        // acknowledges the write or the 10 s bound expires.
        writeCharacteristic(
            characteristic(uuid),
            value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
        ).suspend()
    }

    /**
     * Both branches share one timeout and one error mapping, so enabling and disabling fail in the
     * same way.
     */
    suspend fun setNotify(uuid: String, enable: Boolean) = attributeOp("setNotify ${GattUuids.nameOf(uuid)}") {
        val characteristic = characteristic(uuid)
        if (enable) {
            enableNotifications(characteristic).suspend()
        } else {
            disableNotifications(characteristic).suspend()
        }
    }

    /**
     * Not suspending and not mapped: the characteristic is looked up at call time, so a missing
     * one throws NotConnected right away. Notifications arrive only after setNotify(uuid, true),
     * and null values are dropped.
     */
    fun notifications(uuid: String): Flow<ByteArray> =
        setNotificationCallback(characteristic(uuid)).asFlow().mapNotNull { data -> data.value }

    fun connectionState(): Flow<ConnectionState> = stateAsFlow()

    /**
     * Like connectTo, it is not wrapped in NonCancellable.
     */
    suspend fun disconnectFrom() = mapErrors("disconnect") { disconnect().suspend() }

    /**
     * A characteristic the service lacks is skipped without error, which has() later shows as
     * absent.
     */
    private fun put(service: BluetoothGattService, uuid: String) {
        service.getCharacteristic(UUID.fromString(uuid))?.let { characteristics[key(uuid)] = it }
    }

    /**
     * Lookup ignores case: "49beba02-…" and "49BEBA02-…" find the same entry.
     */
    fun has(uuid: String): Boolean = characteristics.containsKey(key(uuid))

    private fun characteristic(uuid: String): BluetoothGattCharacteristic =
        characteristics[key(uuid)] ?: throw BrainAccessError.NotConnected

    /**
     * Locale.ROOT keeps upper-casing the same whatever the device's default locale.
     */
    private fun key(uuid: String): String = uuid.uppercase(Locale.ROOT)

    /**
     * The scope shared by the attribute operations: checks for cancellation first, so an
     * already-cancelled caller stops here, then runs the operation inside [NonCancellable]
     * so that once started it completes or fails with a mapped error instead of being
     * aborted midway. Reads, writes and notification setup carry no timeout of their own in the
     * BLE library, so each is bounded by [GATT_OP_TIMEOUT_MS] here.
     */
    private suspend fun <T : Any> attributeOp(operation: String, block: suspend () -> T): T {
        currentCoroutineContext().ensureActive()
        return withContext(NonCancellable) {
            withTimeoutOrNull(GATT_OP_TIMEOUT_MS) { mapErrors(operation, block) } ?: throw BrainAccessError.Timeout(operation)
        }
    }

    /** Map Nordic's exceptions into [BrainAccessError]. */
    private suspend fun <T> mapErrors(operation: String, block: suspend () -> T): T = try {
        // Exceptions not caught below, including cancellation, leave unmapped.
        block()
    } catch (e: BrainAccessError) {
        // Errors already mapped, such as NotConnected from characteristic(), pass through without
        // being wrapped again.
        throw e
    } catch (e: SecurityException) {
        throw BrainAccessError.MissingPermission
    } catch (e: BluetoothDisabledException) {
        throw BrainAccessError.BluetoothOff
    } catch (e: DeviceDisconnectedException) {
        throw BrainAccessError.Disconnected(e.message ?: "device disconnected")
    } catch (e: RequestFailedException) {
        if (e.status == FailCallback.REASON_TIMEOUT) {
            // The library's own timer fired and cancelled the request.
            throw BrainAccessError.Timeout(operation)
        }
        // Any other status keeps its raw value along with the operation label, for example "read "
        // followed by the characteristic's name.
        throw BrainAccessError.GattError(e.status, operation)
    } catch (_: InvalidRequestException) {
        // Treated as a missing link.
        throw BrainAccessError.NotConnected
    }

    private companion object {
        // Per connect attempt; attribute operations are bounded by GATT_OP_TIMEOUT_MS.
        const val CONNECT_TIMEOUT_MS = 15_000L

        // One bound per attribute operation (reads, writes, notification setup).
        const val GATT_OP_TIMEOUT_MS = 10_000L

        /**
         * Passed to retry() together with the 100 ms delay, and each attempt has its own 15 s
         * timeout.
         */
        const val CONNECT_RETRIES = 3

        /**
         * An Int, unlike the Long timeouts, because it is passed straight to retry() as
         * milliseconds.
         */
        const val CONNECT_RETRY_DELAY_MS = 100
    }
}
