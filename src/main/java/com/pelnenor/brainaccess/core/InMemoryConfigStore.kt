/*
 * Keeps the last saved config for each device in a concurrent map, for as long as this object
 * lives.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.DeviceConfig
import java.util.concurrent.ConcurrentHashMap

/** A [DeviceId]-keyed, in-memory cache of device config (thread-safe). */
class InMemoryConfigStore : ConfigStore {
    private val byDevice = ConcurrentHashMap<DeviceId, DeviceConfig>()
    /**
     * Returns null for a device that was never saved.
     */
    override fun load(id: DeviceId): DeviceConfig? = byDevice[id]
    override fun save(id: DeviceId, config: DeviceConfig) { byDevice[id] = config }
}
