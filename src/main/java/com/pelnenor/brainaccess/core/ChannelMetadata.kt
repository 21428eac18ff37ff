/*
 * Describes one recorded channel and provides a factory that builds the standard EEG electrode
 * description from a 10-20 label. The factory gets the position and the surface location from the
 * protocol helpers. Its impedance flag changes only the unit; the label, type and hardware are the
 * same in both modes.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.ChannelType
import com.pelnenor.brainaccess.protocol.ChannelUnit
import com.pelnenor.brainaccess.protocol.EegPositions
import com.pelnenor.brainaccess.protocol.Electrode
import com.pelnenor.brainaccess.protocol.Electrodes

/**
 * Channel metadata — what this channel measures and in which unit.
 *
 * [location] is the 10-20 [Electrode] position (null when unknown), [hardware] the physical
 * [ElectrodeHardware] contact (null when not given).
 */
public data class ChannelMetadata(
    public val label: String,
    public val type: String,
    public val unit: String,
    public val location: Electrode? = null,
    public val hardware: ElectrodeHardware? = null,
) {
    /**
     * The factory always sets type "EEG" and the dry gold-plated hardware, so other contacts need
     * the constructor; e.g. electrode("Fp1", true) yields unit "kOhm" and location
     * EegPositions.find("Fp1").
     */
    public companion object {
        /**
         * The metadata for a regular EEG electrode: dry gold-plated contact, its position
         * resolved from the 10-20 label.
         * `unit` is `kOhm` while impedance is measured, otherwise `microvolts`.
         */
        public fun electrode(label: String, impedance: Boolean): ChannelMetadata =
            ChannelMetadata(
                label = label,
                type = ChannelType.EEG,
                unit = if (impedance) ChannelUnit.KILOHMS else ChannelUnit.MICROVOLTS,
                location = EegPositions.find(label),
                hardware = ElectrodeHardware(
                    manufacturer = Electrodes.MANUFACTURER,
                    coupling = Electrodes.COUPLING,
                    material = Electrodes.MATERIAL,
                    surface = Electrodes.surface(label),
                ),
            )
    }
}

/**
 * The channel list of an LSL stream for these EEG labels, in the column order the LSL outlet
 * packs: the EEG channels, one contact flag per EEG channel, the accelerometer and gyroscope
 * axes when present, the digital input when included, then the sample index, the streaming flag
 * and the battery level.
 */
public fun List<String>.lslContractChannels(
    hasAccel: Boolean,
    hasGyro: Boolean,
    includeImpedance: Boolean,
    includeDigitalInput: Boolean,
): List<ChannelMetadata> = buildList {
    for (label in this@lslContractChannels) add(ChannelMetadata.electrode(label, includeImpedance))
    for (label in this@lslContractChannels) add(ChannelMetadata("${label}_contact", ChannelType.CONTACT, ChannelUnit.VALUE))
    if (hasAccel) for (axis in "XYZ") add(ChannelMetadata("Accel_$axis", ChannelType.ACCEL, ChannelUnit.METERS_PER_SECOND_SQUARED))
    if (hasGyro) for (axis in "XYZ") add(ChannelMetadata("Gyro_$axis", ChannelType.GYRO, ChannelUnit.DEGREES_PER_SECOND))
    if (includeDigitalInput) add(ChannelMetadata("Digital_input", ChannelType.TRIG, ChannelUnit.VALUE))
    add(ChannelMetadata("Sample", ChannelType.SAMPLE, ChannelUnit.VALUE))
    add(ChannelMetadata(EegChunk.STREAMING_LABEL, ChannelType.MISC, ChannelUnit.VALUE))
    add(ChannelMetadata("Battery", ChannelType.BATTERY, ChannelUnit.PERCENT))
}
