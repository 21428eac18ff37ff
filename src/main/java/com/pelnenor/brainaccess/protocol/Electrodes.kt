/*
 * Supplies fixed electrode metadata strings and labels the contact surface of a channel.
 */
package com.pelnenor.brainaccess.protocol

// Fixed electrode metadata.
object Electrodes {
    const val MANUFACTURER = "Neurotechnology"
    const val COUPLING = "Dry"
    const val MATERIAL = "Gold-plated"
    const val CAP_MANUFACTURER = "Neurotechnology"
    const val LABEL_SCHEME = "10-05"
    const val LOCATION_SOURCE = "standard_1005"

    // Fp1/Fp2 use pad electrodes; every other channel uses pins.
    val PAD_CHANNELS = setOf("Fp1", "Fp2")

    /**
     * Case is ignored, so "fp1" gives "Pad"; any other label gives "Pins".
     */
    fun surface(label: String): String =
        if (PAD_CHANNELS.any { it.equals(label, ignoreCase = true) }) "Pad" else "Pins"
}
