/*
 * Stand-in Transport for the simulated headset (see SimulatedHeadset): its scan finds that one
 * headset, and connect opens the headset's link when asked for its id and fails otherwise.
 */
package com.pelnenor.brainaccess.headset

import com.pelnenor.brainaccess.core.DeviceId
import com.pelnenor.brainaccess.core.DiscoveredDevice
import com.pelnenor.brainaccess.core.GattConnection
import com.pelnenor.brainaccess.core.Transport
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf

/** A [Transport] that reaches [headset] alone, over a radio that is on while [radioOn] is true. */
class SimulatedTransport(val headset: SimulatedHeadset = SimulatedHeadset()) : Transport {
    /** The simulated radio's state. */
    val radioOn: MutableStateFlow<Boolean> = MutableStateFlow(true)

    override fun scan(): Flow<DiscoveredDevice> = flowOf(headset.discovered)

    override fun bluetoothState(): Flow<Boolean> = radioOn

    override suspend fun connect(id: DeviceId): Result<GattConnection> = runCatching {
        require(id == headset.id) { "no device $id in range" }
        headset.open()
        headset
    }
}
