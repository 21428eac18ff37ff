/*
 * Defines the UUID-addressed operations the driver uses on a GATT link, with connection state and
 * link parameters exposed as StateFlows. According to its doc comment, discoverServices fills the
 * table that UUIDs resolve against, so it comes before has, read, write and notifications.
 * Receiving notifications takes setNotify to enable them, plus observe to collect the payloads.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * UUID-keyed API between the connection layer and the driver. The driver programs only against
 * this interface.
 */
interface GattConnection {
    /** Device identity. */
    val id: DeviceId

    /** Connection state. */
    val connected: StateFlow<Boolean>

    /** The link's parameters as the platform sees them. */
    val link: StateFlow<LinkInfo>

    /** True when a [characteristic] UUID is available. */
    fun has(characteristic: String): Boolean

    /** Populate the characteristic table the connection layer resolves UUIDs against. */
    suspend fun discoverServices()

    /** Request an ATT MTU; returns the MTU actually granted. */
    suspend fun requestMtu(mtu: Int): Int

    /**
     * Ask the radio for a tight connection interval for throughput. A no-op by default, for
     * transports that have no such concept.
     */
    suspend fun requestHighThroughput() {}

    /** Read a characteristic (UUID API). */
    suspend fun read(characteristic: String): ByteArray

    /**
     * Read a characteristic and report when the read was sent and when its value arrived. The
     * default wraps a plain [read] between two [System.nanoTime] readings.
     */
    suspend fun readTimed(characteristic: String): TimedRead {
        // Taken before the read suspends, so the measured span covers queuing and the round trip,
        // not just the arrival of the value.
        val sent = System.nanoTime()
        val value = read(characteristic)
        // Both stamps come from the monotonic nanoTime clock, so only their difference is
        // meaningful.
        return TimedRead(value, sent, System.nanoTime())
    }

    /** Write [value] to a characteristic. */
    suspend fun write(characteristic: String, value: ByteArray)

    /** Enable/disable notify/indicate on a characteristic. */
    suspend fun setNotify(characteristic: String, enable: Boolean)

    /** Subscribe to a notify characteristic: a stream of raw notification payloads. */
    fun observe(characteristic: String): Flow<ByteArray>

    /** Release the link. */
    suspend fun disconnect()
}
