package com.pelnenor.brainaccess.core

/** Electrode hardware mounted on the device. */
data class ElectrodeHardware(
    /** Electrode manufacturer. */
    val manufacturer: String,
    /** Coupling/interface type. */
    val coupling: String,
    /** Electrode material. */
    val material: String,
    /** Electrode surface finish. */
    val surface: String,
)
