/*
 * Adapts the BLE manager to the GattConnection interface by forwarding reads, writes,
 * notifications, MTU and throughput requests to it. The only state it derives itself is the
 * connected flag, a flow kept running in a private coroutine scope. disconnect cancels that scope
 * after asking the manager to disconnect.
 */
package com.pelnenor.brainaccess.transport

import com.pelnenor.brainaccess.core.DeviceId
import com.pelnenor.brainaccess.core.GattConnection
import com.pelnenor.brainaccess.core.LinkInfo
import com.pelnenor.brainaccess.core.TimedRead
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** [GattConnection] over a Nordic BLE manager. */
class NordicGattConnection(
    override val id: DeviceId,
    private val manager: BrainAccessBleManager,
) : GattConnection {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; here the scope only
     * hosts the connected flow.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Eagerly starts collecting at construction, seeded with isConnected() so readers see the
     * current state before the first emission.
     */
    override val connected: StateFlow<Boolean> =
        manager.connectionState()
            .map { it.isConnected }
            .stateIn(scope, SharingStarted.Eagerly, manager.isConnected())

    override val link: StateFlow<LinkInfo> = manager.link()

    /**
     * Reports whether the manager found the given characteristic during discovery.
     */
    override fun has(characteristic: String): Boolean = manager.has(characteristic)

    override suspend fun discoverServices() { /* no-op */ }
    override suspend fun requestMtu(mtu: Int): Int = manager.requestMtuTo(mtu)
    override suspend fun requestHighThroughput() {
        manager.requestHighThroughput()
    }
    override suspend fun read(characteristic: String): ByteArray = manager.readCharacteristic(characteristic)
    override suspend fun readTimed(characteristic: String): TimedRead =
        manager.readCharacteristicTimed(characteristic)
    override suspend fun write(characteristic: String, value: ByteArray) {
        manager.writeCharacteristic(characteristic, value)
    }
    override suspend fun setNotify(characteristic: String, enable: Boolean) {
        manager.setNotify(characteristic, enable)
    }
    override fun observe(characteristic: String): Flow<ByteArray> = manager.notifications(characteristic)

    override suspend fun disconnect() {
        try {
            manager.disconnectFrom()
        } finally {
            // Runs even if disconnectFrom throws, so collection always stops; connected then keeps
            // its last value.
            scope.cancel()
        }
    }
}
