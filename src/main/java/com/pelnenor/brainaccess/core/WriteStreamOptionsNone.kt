/*
 * Writes a fixed options value through the session's connection as a single write.
 */
package com.pelnenor.brainaccess.core

/**
 * Writes `STREAM_OPTIONS_NONE` to the stream-options characteristic.
 */
internal suspend fun stopDigitalInput(session: DeviceSession) {
    session.connection.write(
        "E76F5641-13C3-458B-8AE3-FD8663CFF8FC",
        DeviceSession.STREAM_OPTIONS_NONE,
    )
}
