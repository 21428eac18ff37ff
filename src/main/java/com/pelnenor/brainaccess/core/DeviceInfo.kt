package com.pelnenor.brainaccess.core

/**
 * Device identification and version information.
 */
data class DeviceInfo(
    /** Manufacturer name */
    val manufacturer: String?,

    /** Model number */
    val modelNumber: String?,

    /** Hardware revision */
    val hardwareVersion: String?,

    /** Firmware revision */
    val firmwareVersion: String?,

    /** Serial number */
    val serialNumber: String?,
)
