/*
 * Stores device configurations as JSON strings in a private SharedPreferences file, one entry per
 * device id, encoding and decoding through ConfigCodec.
 */
package com.pelnenor.brainaccess.core

import android.content.Context
import android.content.SharedPreferences

import com.pelnenor.brainaccess.protocol.DeviceConfig

/**
 * Persists [DeviceConfig] as JSON in [SharedPreferences] under the device id.
 * Writes use `apply`, so they are asynchronous; unreadable entries load as null.
 */
class SharedPreferencesConfigStore(
    context: Context,
    fileName: String = "brainaccess_config",
) : ConfigStore {
    private val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    override fun load(id: DeviceId): DeviceConfig? {
        val json = prefs.getString(id.value, null) ?: return null
        // A stored string that ConfigCodec cannot parse yields null rather than throwing, so a
        // corrupt entry looks the same to callers as a missing one.
        return runCatching { ConfigCodec.fromJson(json) }.getOrNull()
    }

    override fun save(id: DeviceId, config: DeviceConfig) {
        prefs.edit().putString(id.value, ConfigCodec.toJson(config)).apply()
    }
}
