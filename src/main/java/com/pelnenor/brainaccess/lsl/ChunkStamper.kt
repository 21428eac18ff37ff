/*
 * Holds chunks in a FIFO queue until sampleTimes can give a device time for each of their samples,
 * then hands the data and per-sample seconds to release. submit tries the queue head first and
 * drains as many chunks as now resolve. tryRelease decides for each chunk whether it goes out
 * stamped, goes out unstamped or stays queued. The shared fallback flag carries the timeout
 * decision from one chunk to the next until a stamped release clears it.
 */
package com.pelnenor.brainaccess.lsl

/**
 * Stamps LSL chunks from the device clock ([sampleTimes]) instead of letting liblsl stamp
 * them on arrival.
 *
 * A chunk whose samples cannot all be answered yet is held until they can. Chunks are
 * released in FIFO order to keep LSL timestamps monotonic. A chunk with a negative counter
 * is released at once without timestamps.
 *
 * Fallback: when the chunk at the head of the queue gets no answer within [HOLD_LIMIT_NS],
 * it and everything after it go out without timestamps (liblsl stamps them) until
 * [sampleTimes] answers again.
 */
internal class ChunkStamper(
    private val sampleTimes: (Long) -> Long?,
    private val nowNs: () -> Long,
    private val release: (DoubleArray, DoubleArray?) -> Unit,
    private val log: (String) -> Unit,
) {
    private class Chunk(
        val data: DoubleArray,
        val samples: Int,
        val lastCounter: Long,
        val arrivedNs: Long,
    )

    private val held = ArrayDeque<Chunk>()
    private var fallback = false

    /** Queue-latching: one unanswered chunk at the queue head delays everything behind it,
     * until [HOLD_LIMIT_NS] passes and the queue is released unstamped. */
    fun submit(data: DoubleArray, samples: Int, lastCounter: Long, arrivedNs: Long) {
        if (held.isEmpty()) {
            val chunk = Chunk(data, samples, lastCounter, arrivedNs)
            // When released at once, the caller's array is passed through without a copy. A copy
            // is kept only if the chunk must wait, because the caller reuses its buffer.
            if (!tryRelease(chunk)) held.addLast(Chunk(data.copyOf(), samples, lastCounter, arrivedNs))
        } else {
            held.addLast(Chunk(data.copyOf(), samples, lastCounter, arrivedNs))
            // Draining stops at the first chunk that stays unresolved, so later chunks never
            // overtake it.
            while (held.isNotEmpty() && tryRelease(held.first())) held.removeFirst()
        }
    }

    /** Number of chunks currently held back (for diagnostics). */
    val heldCount: Int get() = held.size

    private fun tryRelease(chunk: Chunk): Boolean {
        if (chunk.lastCounter < 0) {
            // No device counter to look up: push without timestamps.
            release(chunk.data, null)
            return true
        }
        val times = timestamps(chunk)
        if (times != null) {
            fallback = false
            release(chunk.data, times)
            return true
        }
        // The timeout is measured from the head chunk's own arrival time. While fallback is
        // already set, the check and the log are skipped, so the message appears once per outage.
        if (!fallback && nowNs() - chunk.arrivedNs >= HOLD_LIMIT_NS) {
            fallback = true
            log("no device-clock time for ${HOLD_LIMIT_NS / NS_PER_S} s: pushing chunks with " +
                    "the arrival time until it answers")
        }
        // Once fallback is set, every chunk that still lacks an answer goes out unstamped at once.
        // The next chunk whose samples all resolve clears the flag.
        if (!fallback) return false
        // The timestamp source has stopped answering: push without timestamps rather than
        // holding forever.
        release(chunk.data, null)
        return true
    }

    /** `null` while any sample of the chunk is not yet answerable. */
    private fun timestamps(chunk: Chunk): DoubleArray? {
        val times = DoubleArray(chunk.samples)
        for (s in 0 until chunk.samples) {
            // Counters count back from the last one and wrap at 32 bits. For example, lastCounter
            // 10 with 4 samples gives 7 to 10, and lastCounter 1 with 3 samples gives 4294967295,
            // 0 and 1.
            val counter = (chunk.lastCounter - (chunk.samples - 1 - s)) and COUNTER_MASK
            times[s] = sampleTimes(counter)?.let { it.toDouble() / NS_PER_S_DOUBLE } ?: return null
        }
        return times
    }

    companion object {
        private const val NS_PER_S = 1_000_000_000L
        private const val NS_PER_S_DOUBLE = 1e9
        private const val COUNTER_MASK = 0xFFFFFFFFL

        /** How long a chunk may wait for a device-clock time before the unstamped fallback. */
        const val HOLD_LIMIT_NS = 5_000_000_000L
    }
}
