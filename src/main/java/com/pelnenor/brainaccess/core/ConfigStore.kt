/*
 * Declares persistence of one DeviceConfig per device id; load may return null.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.DeviceConfig

/** Loads and saves a [DeviceConfig] per device id. */
interface ConfigStore {
    fun load(id: DeviceId): DeviceConfig?
    fun save(id: DeviceId, config: DeviceConfig)
}
