/*
 * Describes one recorded channel and provides a factory that builds the standard EEG electrode
 * description from a 10-20 label. The factory gets the position and the surface location from the
 * protocol helpers. Its impedance flag changes only the unit; the label, type and hardware are the
 * same in both modes.
 */
package com.pelnenor.brainaccess.core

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
                type = "EEG",
                unit = if (impedance) "kOhm" else "microvolts",
                location = EegPositions.find(label),
                hardware = ElectrodeHardware(
                    manufacturer = "Neurotechnology",
                    type = "Dry",
                    material = "Gold-plated",
                    anatomicalLocation = Electrodes.surface(label),
                ),
            )
    }
}
