/*
 * Config persistence in SharedPreferences under Robolectric: a config a session applies is there
 * for the next store over the same file, a stored legacy entry loads, and a corrupt one loads as
 * nothing.
 */
package com.pelnenor.brainaccess.core

import android.content.Context
import com.pelnenor.brainaccess.protocol.DeviceModel
import com.pelnenor.brainaccess.protocol.ImpedanceMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesConfigStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aConfiguredDeviceIsRememberedAcrossStores() = runBlocking<Unit> {
        val (_, session) = connect(store = SharedPreferencesConfigStore(context))
        val config = session.currentConfig().copy(srate = 500, impedanceMode = ImpedanceMode.HZ_31_2)
        session.configure(config).getOrThrow()
        assertEquals(config, SharedPreferencesConfigStore(context).load(session.id))
    }

    @Test
    fun legacyEntriesLoadAndCorruptOnesDoNot() {
        val prefs = context.getSharedPreferences("brainaccess_config", Context.MODE_PRIVATE)
        val json = ConfigCodec.toJson(DeviceModel.HALO.defaultConfig()).replace("\"OFF\"", "false")
        prefs.edit().putString("legacy", json).putString("corrupt", "{").commit()
        val store = SharedPreferencesConfigStore(context)
        assertEquals(DeviceModel.HALO.defaultConfig(), store.load(DeviceId("legacy")))
        assertNull(store.load(DeviceId("corrupt")))
        assertNull(store.load(DeviceId("never")))
    }
}
