/*
 * Feeds timed ping reads into TimeSync to keep a connection's clock sync going. run first needs
 * probe to get one ping accepted, then waits before each read. The link is checked after each wait
 * so a dropped link ends the worker. Reads that throw become null through readOrNull and are
 * skipped.
 */
package com.pelnenor.brainaccess.core

import kotlin.random.Random
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

/**
 * Drives a connection's clock sync by feeding timed ping reads into [TimeSync].
 * After a successful [probe], a burst of [BURST_PINGS] reads spaced
 * [BURST_GAP_MIN_MS]..[BURST_GAP_MAX_MS] apart is followed by periodic reads
 * every [PERIOD_MS] plus up to [PERIOD_DITHER_MS] of random dither.
 * Failed reads are skipped.
 */
class TimeSyncWorker(
    private val timeSync: TimeSync,
    private val readTimed: suspend () -> TimedRead,
    private val random: Random = Random.Default,
    private val linkUp: () -> Boolean = { true },
) {
    /** Keeps sampling until cancelled or the link goes down. */
    suspend fun run() {
        if (!probe()) return
        var inBurst = BURST_PINGS
        while (true) {
            // nextLong excludes its upper bound, hence the +1: burst gaps span 20..70 ms inclusive
            // and periodic gaps 200..250 ms.
            delay(
                if (inBurst > 0) {
                    // This counts gaps, not accepted pings, so a failed burst read still uses up
                    // one of the 10 burst slots.
                    inBurst--
                    random.nextLong(BURST_GAP_MIN_MS, BURST_GAP_MAX_MS + 1)
                } else {
                    PERIOD_MS + random.nextLong(0, PERIOD_DITHER_MS + 1)
                }
            )
            if (!linkUp()) return
            val read = readOrNull() ?: continue
            // Stops a read that finished after cancellation from reaching TimeSync.
            currentCoroutineContext().ensureActive()
            // Unlike in probe, whether TimeSync accepts the ping is ignored here.
            timeSync.addPing(read.value, read.sentNs, read.receivedNs)
        }
    }

    /**
     * Up to [PROBE_ATTEMPTS] pings, [PROBE_GAP_MS] apart, until [TimeSync]
     * accepts one; `false` after all of them fail or when the link goes down.
     */
    suspend fun probe(): Boolean {
        repeat(PROBE_ATTEMPTS) { i ->
            if (i > 0) delay(PROBE_GAP_MS)
            if (!linkUp()) return false
            val read = readOrNull()
            // A ping counts only if TimeSync accepts it.
            if (read != null) {
                currentCoroutineContext().ensureActive()
                if (timeSync.addPing(read.value, read.sentNs, read.receivedNs)) return true
            }
        }
        // Reached after 3 attempts and two 30 ms gaps with no accepted ping.
        return false
    }

    private suspend fun readOrNull(): TimedRead? = try {
        readTimed()
    } catch (e: CancellationException) {
        // Cancellation must propagate so the worker stops; any other exception is turned into
        // null.
        throw e
    } catch (e: Exception) {
        null
    }

    companion object {
        const val BURST_PINGS = 10
        const val BURST_GAP_MIN_MS = 20L
        const val BURST_GAP_MAX_MS = 70L
        const val PERIOD_MS = 200L
        const val PERIOD_DITHER_MS = 50L
        const val PROBE_ATTEMPTS = 3
        const val PROBE_GAP_MS = 30L
    }
}
