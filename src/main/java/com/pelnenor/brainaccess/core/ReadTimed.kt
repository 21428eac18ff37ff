package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.GattUuids

/**
 * Performs a timed read of the characteristic sampled by the time-sync worker.
 */
internal suspend fun DeviceSession.readTimedSample(): TimedRead =
    connection.readTimed(GattUuids.TIME_SYNC_CHARACTERISTIC)
