/*
 * Forwards each battery payload from the flow, unchanged, to session.updateBattery.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.flow.FlowCollector

private class BatteryUpdateCollector(private val session: DeviceSession) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        session.updateBattery(value)
    }
}
