/*
 * Reacts to connection flags: on false, marks the session Disconnected once and cancels its job;
 * true and repeated false do nothing.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.flow.FlowCollector

private class ConnectionStateCollector(private val session: DeviceSession) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value && session._state.value != DeviceState.Disconnected) {
            session._state.value = DeviceState.Disconnected
            session.job.cancel()
        }
    }
}
