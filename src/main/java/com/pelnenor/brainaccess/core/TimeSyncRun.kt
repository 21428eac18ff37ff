/*
 * Wraps TimeSyncWorker around this session, supplying timed reads and the connection's live
 * connected flag.
 */
package com.pelnenor.brainaccess.core

import java.util.concurrent.CancellationException

/**
 * Runs the time-sync worker for one session: shares the session's `timeSync` state and only acts
 * while connected. Cancellation is rethrown; any other failure ends the worker silently.
 */
internal suspend fun timeSyncLoop(session: DeviceSession) = with(session) {
    try {
        TimeSyncWorker(
            timeSync = timeSync,
            readTimed = { readTimedSample() },
            linkUp = { connection.connected.value },
        ).run()
    } catch (e: CancellationException) {
        // Cancellation is caught before the generic Exception, so it still reaches the caller
        // instead of being swallowed.
        throw e
    } catch (e: Exception) {
        // Time-sync failures are not propagated to the session.
    }
}
