package com.pelnenor.brainaccess.core

import kotlinx.coroutines.flow.Flow

/**
 * A source of Brain Access devices and connections to them.
 */
interface Transport {
    /** Stream of discovered devices. */
    fun scan(): Flow<DiscoveredDevice>

    /** Live Bluetooth state: `true` while the radio is on. */
    fun bluetoothState(): Flow<Boolean>

    /** Opens a connection to the device [id]; a failure is returned in the [Result]. */
    suspend fun connect(id: DeviceId): Result<GattConnection>
}
