/*
 * The time-sync map: how many pings it needs, how it maps host time to samples and back, and
 * what it refuses.
 */
package com.pelnenor.brainaccess.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeSyncTest {
    /** A reply of a device whose clock reads host time + 1 s and that streams 250 Hz from host time 0. */
    private fun reply(seq: Int, hostUs: Long, flags: Int = 5): ByteArray {
        val sample = hostUs * 250 / 1_000_000
        val ageUs = hostUs - sample * 1_000_000 / 250
        val deviceUs = hostUs + 1_000_000
        return ByteArray(20).also { r ->
            r[0] = 1; r[1] = flags.toByte(); r[2] = 3; r[3] = seq.toByte()
            for (i in 0 until 4) {
                r[4 + i] = (sample shr (8 * i)).toByte()
                r[8 + i] = (ageUs shr (8 * i)).toByte()
                r[12 + i] = (deviceUs shr (8 * i)).toByte()
            }
        }
    }

    private fun ping(sync: TimeSync, seq: Int, hostUs: Long, flags: Int = 5) =
        sync.addPing(reply(seq, hostUs, flags), hostUs * 1000 - 100_000, hostUs * 1000 + 100_000)

    @Test
    fun theMapAnswersAfterFivePingsAndInvertsItself() {
        val sync = TimeSync().apply { beginStream(250.0) }
        for (i in 1..4) ping(sync, i, i * 50_000L)
        assertNull(sync.sampleAt(250_000_000))
        ping(sync, 5, 250_000)
        val at = sync.sampleAt(300_000_000)!!
        assertEquals(75.0, at, 0.5)
        assertEquals(300_000_000.0, sync.hostNsAt(at)!!.toDouble(), 1_000_000.0)
        assertTrue(sync.info(300_000_000).valid)
        // Five seconds after the last ping the map no longer answers.
        assertNull(sync.sampleAt(5_300_000_000))
        assertFalse(sync.info(5_300_000_000).valid)
    }

    @Test
    fun badRepliesAreRefusedOrLeftOutOfTheSampleMap() {
        val sync = TimeSync().apply { beginStream(250.0) }
        assertFalse(sync.addPing(ByteArray(19), 0, 1))
        // A round trip over two seconds, or a reply without a valid sample, adds no sample point.
        assertTrue(sync.addPing(reply(1, 50_000), 0, 2_100_000_000))
        for (i in 1..6) ping(sync, i, i * 50_000L, flags = 1)
        assertNull(sync.sampleAt(300_000_000))
        assertEquals(6L, sync.info(300_000_000).pings)
        assertEquals(0L, TimeSync.toSampleNumber(-0.5))
        assertEquals(0L, TimeSync.toSampleNumber(4294967295.2))
    }

    @Test
    fun theSampleMapWaitsForBeginStream() {
        val sync = TimeSync()
        for (i in 1..6) ping(sync, i, i * 50_000L)
        assertNull(sync.sampleAt(300_000_000))
        sync.beginStream(250.0)
        for (i in 7..12) ping(sync, i, i * 50_000L)
        assertNotNull(sync.sampleAt(600_000_000))
        sync.endStream()
        assertNull(sync.sampleAt(600_000_000))
        assertTrue(sync.info(600_000_000).supported)
    }
}
