/*
 * Picks the Bluetooth runtime permissions to request: scan and connect on API 31 and newer, fine
 * location on older versions.
 */
package com.pelnenor.brainaccess.transport

import android.Manifest
import android.os.Build

/** BLE runtime permissions (API 31+ vs <=30). */
object BlePermissions {
    val required: List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
}
