/*
 * Holds one scan result; rssi defaults to 0 when not given.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.DeviceModel

class DiscoveredDevice(
    val id: DeviceId,
    val name: String,
    val model: DeviceModel,
    val rssi: Int = 0,
)
