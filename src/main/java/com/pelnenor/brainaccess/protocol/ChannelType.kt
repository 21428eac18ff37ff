/*
 * Defines the fixed string tokens that tag each channel's type, covering electrode signals,
 * motion, battery, contact, sample, marker and trigger channels.
 */
package com.pelnenor.brainaccess.protocol

/** Canonical channel-type tokens. */
object ChannelType {
    const val EEG = "EEG"
    const val EOG = "EOG"
    const val EMG = "EMG"
    const val ECG = "ECG"
    const val ACCEL = "ACCEL"
    const val GYRO = "GYRO"
    const val BATTERY = "BATTERY"
    const val CONTACT = "CONTACT"
    const val SAMPLE = "SAMPLE"
    const val MISC = "MISC"
    const val MARKER = "MARKER"

    /** Trigger channel. */
    const val TRIG = "TRIG"
}
