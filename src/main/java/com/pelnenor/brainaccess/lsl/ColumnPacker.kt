/*
 * Flattens an EegChunk into sample-major rows of doubles with a fixed column order. Each row holds
 * the EEG values, per-channel contact flags, optional accelerometer and gyroscope triples and an
 * optional digital bit, followed by the sample index, streaming value and battery.
 */
package com.pelnenor.brainaccess.lsl

import com.pelnenor.brainaccess.core.EegChunk

internal class ColumnPacker(
    private val eeg: Int,
    private val hasAccel: Boolean,
    private val hasGyro: Boolean,
    private val hasDigital: Boolean = false,
) {
    // Column layout: [eeg, contact, accel, gyro, digital, sample, streaming, battery].
    private val contactBase = eeg
    private val accelBase = contactBase + eeg
    private val gyroBase = accelBase + if (hasAccel) 3 else 0
    // The digital input owns one column when its channel is advertised, right after the
    // optional motion columns and before the three-column tail; 1.0 is high, 0.0 is low.
    private val digitalColumn = gyroBase + if (hasGyro) 3 else 0
    private val sampleColumn = digitalColumn + if (hasDigital) 1 else 0
    private val streamingColumn = sampleColumn + 1
    private val batteryColumn = streamingColumn + 1
    /**
     * For example, 8 EEG channels with accel and gyro but no digital give contact 8 to 15, accel
     * 16 to 18, gyro 19 to 21, sample 22, streaming 23, battery 24 and channelCount 25.
     */
    val channelCount = batteryColumn + 1

    fun pack(chunk: EegChunk, out: DoubleArray) {
        val samples = chunk.sampleCount
        val eegSamples = chunk.samples
        val accel = chunk.accel
        val gyro = chunk.gyro
        val contact = chunk.contact
        val digital = chunk.digitalInput
        val battery = chunk.batteryPct
        for (s in 0 until samples) {
            val base = s * channelCount
            // The chunk's EEG samples are also read sample-major, with eeg values per sample.
            for (c in 0 until eeg) out[base + c] = eegSamples[s * eeg + c].toDouble()
            // Channels missing from the contact array are reported as no contact.
            for (c in 0 until eeg) out[base + contactBase + c] = if (contact.getOrElse(c) { false }) 1.0 else 0.0
            if (hasAccel) copyOrZero(accel, s * 3, out, base + accelBase)
            if (hasGyro) copyOrZero(gyro, s * 3, out, base + gyroBase)
            // Gated on the channel layout, not the chunk's field: a chunk without digital
            // input writes 0.0.
            if (hasDigital) out[base + digitalColumn] = if (digital?.getOrNull(s) == true) 1.0 else 0.0
            out[base + sampleColumn] = (chunk.firstSampleIndex + s).toDouble()
            out[base + streamingColumn] = chunk.streaming(s).toDouble()
            // The chunk carries one battery value, and it is repeated in every row.
            out[base + batteryColumn] = battery.toDouble()
        }
    }

    private fun copyOrZero(src: FloatArray?, from: Int, dst: DoubleArray, to: Int) {
        // A null source array writes three zeros, so a chunk without motion data still fills its
        // columns.
        repeat(3) { dst[to + it] = src?.get(from + it)?.toDouble() ?: 0.0 }
    }
}
