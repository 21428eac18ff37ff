/*
 * Packs a list of decoded frames into one immutable chunk of flat arrays. Because the constructor
 * is private, the factory of is the only way to build one. It copies each frame's channel values
 * into row-major rows, scales any accel and gyro readings through DeviceHardware, and records
 * per-frame dummy flags. The first frame supplies firstSampleIndex and the last supplies
 * batteryPct. Readers index row k at k times the row width.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.DeviceHardware
import com.pelnenor.brainaccess.protocol.EegFrame

/**
 * A block of samples: decoded [channels], the optional [accel]/[gyro] sidecars, sample-index
 * accounting, and `is_dummy`-derived validity.
 *
 * `samples` is row-major `[sampleCount, channels]`; `accel` / `gyro` are row-major
 * `[sampleCount, 3]` or null; [streaming] marks each sample valid iff it is not a dummy sample.
 */
class EegChunk private constructor(
    /** The device id. */
    val deviceId: DeviceId,
    /** Channel names. */
    val channels: List<String>,
    /** Sample rate, Hz. */
    val srate: Int,
    /** Decoded EEG, row-major `[sampleCount, channels.size]`. */
    val samples: FloatArray,
    /** Samples in this chunk (`samples.size == sampleCount * channels.size`). */
    val sampleCount: Int,
    /** Accelerometer in m/s², row-major `[sampleCount, 3]`, or `null` when the device has no accelerometer. */
    val accel: FloatArray?,
    /** Gyroscope in deg/s, row-major `[sampleCount, 3]`, or `null` when the device has no gyroscope. */
    val gyro: FloatArray?,
    /** Sample index of the first frame (0 when there are none). */
    val firstSampleIndex: Long,
    /** Last sample index as seen on the wire. */
    val wireLastSampleIndex: Long,
    /** Packet size in bytes. */
    val packetBytes: Int,
    /** Host time, nanoseconds. */
    val hostTimeNs: Long,
    /** Per-sample dummy flags. */
    val isDummy: BooleanArray,
    /** Electrode contact flags. */
    val contact: BooleanArray,
    /** Battery % from the last frame, or -1 when there are no frames. */
    val batteryPct: Float,
    /** Optional per-sample digital input, aligned with samples. */
    val digitalInput: BooleanArray? = null,
) {
    /** Streaming state of a sample: 1 for a real sample, 0 for a dummy sample. */
    fun streaming(sample: Int): Float = if (isDummy[sample]) 0f else 1f

    /**
     * Holds the label for the values streaming produces, and the only factory for chunks.
     */
    companion object {
        /** The streaming-validity label: `"Streaming"`. */
        const val STREAMING_LABEL: String = "Streaming"

        /**
         * Assemble a chunk from decoded [frames], converting accelerometer samples to m/s² and
         * gyroscope samples to deg/s; the accel/gyro blocks are present only when [hardware] has
         * the sensor. When [digitalInput] is set, each frame's digital input is collected as well.
         */
        fun of(
            deviceId: DeviceId,
            channels: List<String>,
            srate: Int,
            hardware: DeviceHardware,
            frames: List<EegFrame>,
            hostTimeNs: Long,
            contact: BooleanArray,
            wireLastSampleIndex: Long,
            packetBytes: Int,
            digitalInput: Boolean = false,
        ): EegChunk {
            val c = channels.size
            val n = frames.size
            // Allocates one row of c floats per frame, so 8 channels and 10 frames give 80 floats;
            // with no frames every array is empty.
            val samples = FloatArray(n * c)
            // Allocated only when the hardware reports the sensor, so a null block means the
            // device lacks it.
            val accel = if (hardware.hasAccel) FloatArray(n * 3) else null
            val gyro = if (hardware.hasGyro) FloatArray(n * 3) else null
            val dummy = BooleanArray(n)
            for (k in 0 until n) {
                val f = frames[k]
                // Gives the offset of frame k's row; with 8 channels, frame 2 fills samples[16]
                // through samples[23].
                val row = k * c
                for (i in 0 until c) {
                    // Copies only the first c values of a frame; a frame holding fewer than c
                    // fails on the index.
                    samples[row + i] = f.samples[i]
                }
                accel?.let { a ->
                    val src = f.accel
                    // A frame with no accel reading leaves its row at the initial 0f, so that row
                    // reads as zeros, not as missing.
                    if (src != null) {
                        // Accel scaling is called on this hardware instance, while gyro scaling
                        // below is a single DeviceHardware function.
                        for (i in 0 until 3) a[k * 3 + i] = hardware.accelToMetersPerSecondSquared(src[i])
                    }
                }
                gyro?.let { g ->
                    val src = f.gyro
                    if (src != null) {
                        for (i in 0 until 3) g[k * 3 + i] = DeviceHardware.gyroToDegreesPerSecond(src[i])
                    }
                }
                // Keeps one flag per sample so streaming can report each sample as real (1) or
                // dummy (0).
                dummy[k] = f.isDummy
            }
            return EegChunk(
                deviceId = deviceId,
                channels = channels,
                srate = srate,
                samples = samples,
                sampleCount = n,
                accel = accel,
                gyro = gyro,
                firstSampleIndex = frames.firstOrNull()?.sampleIndex ?: 0L,
                wireLastSampleIndex = wireLastSampleIndex,
                packetBytes = packetBytes,
                hostTimeNs = hostTimeNs,
                isDummy = dummy,
                contact = contact,
                batteryPct = frames.lastOrNull()?.batteryPct ?: -1f,
                digitalInput = if (digitalInput) {
                    // Stores one flag per frame in frame order, so index k lines up with sample
                    // row k.
                    BooleanArray(n) { k -> frames[k].digitalInput }
                } else {
                    null
                },
            )
        }
    }
}
