/*
 * Holds the fixed unit strings attached to channels: voltage, impedance, acceleration, rotation
 * rate, plain values and percentages.
 */
package com.pelnenor.brainaccess.protocol

/** Canonical channel-unit tokens. */
object ChannelUnit {
    const val MICROVOLTS = "microvolts"
    const val KILOHMS = "kOhm"
    const val METERS_PER_SECOND_SQUARED = "m/s2"
    const val DEGREES_PER_SECOND = "deg/s"
    const val VALUE = "value"
    const val PERCENT = "pct"
}
