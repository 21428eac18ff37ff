/*
 * Writes a fixed options value through the session's connection as a single write.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.GattUuids

/**
 * Writes `STREAM_OPTIONS_NONE` to the stream-options characteristic.
 */
internal suspend fun stopDigitalInput(session: DeviceSession) {
    session.connection.write(
        GattUuids.STREAM_OPTIONS_CHARACTERISTIC,
        DeviceSession.STREAM_OPTIONS_NONE,
    )
}
