/*
 * Scans through the transport and tracks one session per device in a shared state map. connect
 * reuses a session that is not Disconnected. Otherwise it opens a transport connection and builds
 * a DeviceSession that shares this client's store and scope. The session is registered only after
 * initialize succeeds. disconnect and disconnectAll tear sessions down and drop them from the map.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Entry point that scans for devices and keeps track of their connected sessions.
 */
class BrainAccessClient(
    private val transport: Transport,
    private val store: ConfigStore = InMemoryConfigStore(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val _sessions = MutableStateFlow<Map<DeviceId, DeviceSession>>(emptyMap())
    val sessions: StateFlow<Map<DeviceId, DeviceSession>> = _sessions.asStateFlow()

    /** Bluetooth availability as reported by the transport; `false` until the first value arrives. */
    val bluetoothState: StateFlow<Boolean> = transport.bluetoothState()
        .stateIn(scope, SharingStarted.Eagerly, false)

    fun scan(): Flow<DiscoveredDevice> = transport.scan()

    suspend fun connect(device: DiscoveredDevice): Result<DeviceSession> = runCatching {
        // A Disconnected entry is not reused, and the new session later replaces it under the same
        // key.
        val existing = _sessions.value[device.id]?.takeIf { it.state.value != DeviceState.Disconnected }
        if (existing != null) return@runCatching existing

        val conn = transport.connect(device.id).getOrThrow()
        val session = DeviceSession(device.id, device.name, device.model, conn, store, scope)
        // A session that fails to initialize is torn down before the error is reported.
        session.initialize().onFailure { cause ->
            session.disconnect()
            // The rethrow is caught by runCatching, so the caller gets a failed Result and the
            // session never enters the map.
            throw cause
        }
        _sessions.update { it + (device.id to session) }
        session
    }

    suspend fun disconnect(id: DeviceId) {
        _sessions.value[id]?.disconnect()
        _sessions.update { it - id }
    }

    suspend fun disconnectAll() {
        // Each session's disconnect failure is swallowed so every session is attempted, and the
        // map is emptied afterwards either way.
        _sessions.value.values.forEach { runCatching { it.disconnect() } }
        _sessions.value = emptyMap()
    }
}
