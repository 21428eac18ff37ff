/*
 * Stand-in for Nordic's Kotlin extensions to the BLE library (ble-ktx), which no registry serves.
 * Written here on the served ble 2.7.5 API, with only what the transport calls: suspend() on a
 * request, ValueChangedCallback.asFlow() and BleManager.stateAsFlow(). A failed request throws
 * the library's own exception for its status.
 */
package no.nordicsemi.android.ble.ktx

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.MtuRequest
import no.nordicsemi.android.ble.Request
import no.nordicsemi.android.ble.TimeoutableRequest
import no.nordicsemi.android.ble.ValueChangedCallback
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.ble.exception.BluetoothDisabledException
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException
import no.nordicsemi.android.ble.exception.InvalidRequestException
import no.nordicsemi.android.ble.exception.RequestFailedException
import no.nordicsemi.android.ble.ktx.state.ConnectionState
import no.nordicsemi.android.ble.observer.ConnectionObserver

/**
 * Enqueues the request and suspends until it completes. A failure throws
 * [DeviceDisconnectedException], [BluetoothDisabledException] or [RequestFailedException] by its
 * status, an invalid request [InvalidRequestException]; cancelling the caller cancels a request
 * that can be cancelled.
 */
suspend fun Request.suspend() {
    suspendCancellableCoroutine { cont ->
        done { cont.resume(Unit) }
            .fail { _, status ->
                cont.resumeWithException(
                    when (status) {
                        FailCallback.REASON_DEVICE_DISCONNECTED -> DeviceDisconnectedException()
                        FailCallback.REASON_BLUETOOTH_DISABLED -> BluetoothDisabledException()
                        else -> RequestFailedException(this, status)
                    },
                )
            }
            .invalid { cont.resumeWithException(InvalidRequestException(this)) }
            .enqueue()
        cont.invokeOnCancellation { (this as? TimeoutableRequest)?.cancel() }
    }
}

/** Requests the MTU and returns the one the link granted. */
suspend fun MtuRequest.suspend(): Int {
    var granted = 0
    with { _, mtu -> granted = mtu }
    (this as Request).suspend()
    return granted
}

/** The values this callback reports, until the flow's collector stops or the callback closes. */
fun ValueChangedCallback.asFlow(): Flow<Data> = callbackFlow {
    with { _, data -> trySend(data) }
    then { close() }
    awaitClose { with { _, _ -> } }
}

/** Connection state changes of this manager, from its connection observer. */
fun BleManager.stateAsFlow(): Flow<ConnectionState> = callbackFlow {
    connectionObserver = object : ConnectionObserver {
        override fun onDeviceConnecting(device: android.bluetooth.BluetoothDevice) {
            trySend(ConnectionState.Connecting)
        }

        override fun onDeviceConnected(device: android.bluetooth.BluetoothDevice) {
            trySend(ConnectionState.Initializing)
        }

        override fun onDeviceFailedToConnect(device: android.bluetooth.BluetoothDevice, reason: Int) {
            trySend(ConnectionState.Disconnected(reason))
        }

        override fun onDeviceReady(device: android.bluetooth.BluetoothDevice) {
            trySend(ConnectionState.Ready)
        }

        override fun onDeviceDisconnecting(device: android.bluetooth.BluetoothDevice) {
            trySend(ConnectionState.Disconnecting)
        }

        override fun onDeviceDisconnected(device: android.bluetooth.BluetoothDevice, reason: Int) {
            trySend(ConnectionState.Disconnected(reason))
        }
    }
    awaitClose { connectionObserver = null }
}
