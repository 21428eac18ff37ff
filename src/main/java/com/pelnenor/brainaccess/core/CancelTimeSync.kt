/*
 * Suspends the caller until a possibly absent time-sync job is cancelled and completed.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/**
 * Cancels the time-sync worker, if any, and waits for it to finish. Does nothing when there is
 * no job.
 */
internal suspend fun stopTimeSyncLoop(timeSyncJob: Job?) {
    timeSyncJob?.cancelAndJoin()
}
