package com.pelnenor.brainaccess.core

/**
 * Negotiated link parameters.
 *
 * Fields that do not apply stay null.
 */
public data class LinkInfo(
    val mtu: Int = DeviceSession.FALLBACK_MTU,
    val txPhy: Int? = null,
    val rxPhy: Int? = null,
    val intervalUnits: Int? = null,
    val latency: Int? = null,
    val supervisionTimeoutUnits: Int? = null,
)
