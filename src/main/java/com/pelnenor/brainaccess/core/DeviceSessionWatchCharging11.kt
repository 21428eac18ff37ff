/*
 * Forwards each charging payload from the flow, unchanged, to session.updateCharging.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.flow.FlowCollector

private class ChargingUpdateCollector(private val session: DeviceSession) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        session.updateCharging(value)
    }
}
