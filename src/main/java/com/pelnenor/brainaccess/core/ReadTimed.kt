package com.pelnenor.brainaccess.core

/**
 * Performs a timed read of the characteristic sampled by the time-sync worker.
 */
internal suspend fun DeviceSession.readTimedSample(): TimedRead =
    connection.readTimed("C12B39E4-7D6F-457F-A78A-FC9FC880240C")
