/*
 * Validates the image, update support and Ready state, marks the session Updating, enables one
 * notification characteristic and hands the transfer to updateFirmwareProgress; the cleanup in
 * finally runs whether the transfer succeeds or fails.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<OtaProgress>.runFirmwareUpdate(firmware: ByteArray, session: DeviceSession) {
    require(firmware.isNotEmpty()) { "empty firmware image" }
    if (!session.supportsFirmwareUpdate) {
        throw BrainAccessError.OtaNotSupported
    }
    require(session._state.value == DeviceState.Ready) { throw BrainAccessError.NotConnected }
    session._state.value = DeviceState.Updating
    try {
        session.connection.setNotify("88C5128F-87E9-46BD-9F96-5D61F27C7438", true)
        coroutineScope {
            updateFirmwareProgress(firmware, session)
        }
    } finally {
        // runCatching keeps a failing unsubscribe from hiding the update's own exception.
        runCatching { session.connection.setNotify("88C5128F-87E9-46BD-9F96-5D61F27C7438", false) }
        // The state is left alone if something else, such as a disconnect, already changed it.
        if (session._state.value == DeviceState.Updating) {
            session._state.value = if (session.connection.connected.value) DeviceState.Ready else DeviceState.Disconnected
        }
    }
}
