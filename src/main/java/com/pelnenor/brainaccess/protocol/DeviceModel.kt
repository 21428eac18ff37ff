/*
 * Lists each supported headset model with a template string used for name matching, its ordered
 * channel labels, reference and ground labels and a display cap name. fromAdvertisedName picks a
 * model from a scanned advertised name, and defaultConfig then builds that model's starting
 * DeviceConfig with one list entry per channel.
 */
package com.pelnenor.brainaccess.protocol

private const val CAP = "BrainAccess CAP"

enum class DeviceModel(
    val template: String,
    val channels: List<String>,
    val reference: String,
    val ground: String,
    val capName: String,
) {
    HALO("HALO",  listOf("O1", "O2", "Fp2", "Fp1"), "Fpz", "Fpz", "BrainAccess HALO"),
    MINI("MINI",  listOf("F3", "F4", "C3", "C4", "P3", "P4", "O1", "O2"), "Fp1", "Fp2", CAP),
    MIDI("MIDI",  listOf("P8", "O2", "P4", "C4", "F8", "F4", "Oz", "Cz", "Fz", "Pz", "F3", "O1",
                         "P7", "C3", "P3", "F7"), "Fp1", "Fp2", CAP),
    MAXI("MAXI",  listOf("P8", "O2", "P4", "C4", "F8", "F4", "Oz", "Cz", "Fz", "Pz", "F3", "O1",
                         "P7", "C3", "P3", "F7", "T8", "FC6", "CP6", "CP2", "PO4", "FC2", "AF4",
                         "POz", "AFz", "AF3", "FC1", "FC5", "T7", "CP1", "CP5", "PO3"), "Fp1", "Fp2", CAP),
    EXG8("EXG8",  listOf("F3", "F4", "C3", "C4", "P3", "P4", "O1", "O2"), "Fp1", "Fp2", CAP);

    val channelCount: Int get() = channels.size

    /** Default DeviceConfig for this model. */
    fun defaultConfig(): DeviceConfig {
        val n = channelCount
        // For MINI (8 channels) the enabled list is [true, false, false, false, false, false,
        // false, false].
        return DeviceConfig(
            this,
            channels,
            List(n) { 8 },
            // HALO enables every channel; other models only the first one.
            if (this == HALO) List(n) { true } else List(n) { it == 0 },
            List(n) { true },
            250,
            ImpedanceMode.OFF,
        )
    }

    companion object {
        // The advertised name must contain "BA " and a model template; the first matching entry wins.
        fun fromAdvertisedName(name: String): DeviceModel? {
            // A name without "BA " returns null even if it holds a template: "HALO" gives null,
            // while "BA HALO 1" gives HALO.
            if (!name.contains("BA ")) return null
            return entries.firstOrNull { name.contains(it.template) }
        }
    }
}
