/*
 * Stand-in for the connection state type of Nordic's BLE Kotlin extensions (see Suspend.kt in
 * the ktx folder): one value per ConnectionObserver event.
 */
package no.nordicsemi.android.ble.ktx.state

/** A BLE manager's connection state. */
sealed class ConnectionState {
    /** The link is being set up. */
    object Connecting : ConnectionState()

    /** The link is up and the manager is initializing the device. */
    object Initializing : ConnectionState()

    /** The link is up and the device is initialized. */
    object Ready : ConnectionState()

    /** The link is being closed. */
    object Disconnecting : ConnectionState()

    /** The link is down, for the observer's [reason]. */
    data class Disconnected(val reason: Int) : ConnectionState()

    /** True while the link is up. */
    val isConnected: Boolean
        get() = this == Initializing || this == Ready
}
