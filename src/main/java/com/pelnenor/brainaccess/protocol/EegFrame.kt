package com.pelnenor.brainaccess.protocol

// EEG channel samples plus optional accelerometer / gyroscope readings and digital input.
class EegFrame(
    val samples: FloatArray,
    val accel: FloatArray?,
    val gyro: FloatArray?,
    val sampleIndex: Long,
    val isDummy: Boolean,
    val batteryPct: Float,
    val digitalInput: Boolean = false,
)
