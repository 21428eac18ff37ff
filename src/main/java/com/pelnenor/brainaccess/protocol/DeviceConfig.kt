/*
 * Holds one validated device configuration. The init block rejects mismatched list lengths,
 * unsupported rates and unsupported gains at construction, so every constructed instance meets
 * those rules. Derived values, such as the count of active channels and the rate the device
 * actually runs at, are recomputed on each read from the stored fields, the model and the
 * impedance mode.
 */
package com.pelnenor.brainaccess.protocol

/**
 * The device configuration the decoder scales by.
 *
 * [channels] are the channel names; [gain] are the per-channel PGA gains. [bias] is the per-channel bias flag and
 * [active] is the per-channel "has a live electrode" mask.
 *
 * [srate] is the requested sample rate; [deviceSrate] is the rate the device runs at, which falls back to
 * [IMPEDANCE_FALLBACK_SRATE] when the impedance mode cannot measure at [srate].
 */
data class DeviceConfig(
    val model: DeviceModel,
    /** Per-channel labels (length [channelCount]). */
    val channels: List<String>,
    /** Per-channel PGA gain (length [channelCount]). */
    val gain: List<Int>,
    /** Per-channel bias flag (length [channelCount]). */
    val bias: List<Boolean>,
    /** Per-channel real-electrode mask (length [channelCount]). */
    val active: List<Boolean>,
    /** Requested sample rate in Hz. */
    val srate: Int,
    /** Impedance-measurement mode. */
    val impedanceMode: ImpedanceMode,
) {
    init {
        // Every per-channel list must match the model's channel count; otherwise require throws an
        // IllegalArgumentException whose message states the expected length.
        require(
            channels.size == model.channelCount && gain.size == model.channelCount &&
                bias.size == model.channelCount && active.size == model.channelCount,
        ) { "config lists must all be length ${model.channelCount} for ${model.template}" }
        require(srate in SUPPORTED_SRATES) { "unsupported sample rate $srate Hz (supported: $SUPPORTED_SRATES)" }
        // An active channel must hold a gain the ADS1299 supports; a gain of 0 is allowed only on an inactive channel.
        for (i in gain.indices) {
            // For example, a gain of 0 passes on an inactive channel and fails on an active one,
            // while a gain of 3 fails either way.
            require(gain[i] in VALID_GAINS || (!active[i] && gain[i] == 0)) {
                "channel ${channels[i]}: gain ${gain[i]} is not one the ADS1299 supports ($VALID_GAINS)"
            }
        }
    }

    /**
     * Read through the model on every access, so it always equals the length that the init block
     * checked.
     */
    val channelCount: Int get() = model.channelCount
    /** Number of channels marked active in [active]. */
    val activeCount: Int get() = active.count { it }
    /** The rate the device actually produces: 250 Hz when [srate] exceeds the impedance mode's measurable rate, else [srate]. */
    val deviceSrate: Int get() = impedanceMode.maxMeasurableSrate?.takeIf { srate > it }?.let { IMPEDANCE_FALLBACK_SRATE } ?: srate

    /**
     * IMPEDANCE_FALLBACK_SRATE feeds deviceSrate: with a maximum measurable rate of 500 and an
     * srate of 1000 it yields 250, while an srate of 500 or a null maximum keeps srate.
     */
    companion object {
        /** Sample rates accepted by the configuration. */
        val SUPPORTED_SRATES: Set<Int> = setOf(250, 500, 1000, 2000)
        /** The ADS1299 PGA gain values the hardware supports. */
        val VALID_GAINS: Set<Int> = setOf(1, 2, 4, 6, 8, 12, 24)
        /** The rate used while the impedance mode cannot measure at the requested rate. */
        const val IMPEDANCE_FALLBACK_SRATE: Int = 250
    }
}
