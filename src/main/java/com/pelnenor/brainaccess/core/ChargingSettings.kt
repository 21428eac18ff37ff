/*
 * Holds the charging power options and rejects, at construction, any idle power-off outside 1 to
 * 255 minutes.
 */
package com.pelnenor.brainaccess.core

/** Charging-time power behaviour. */
data class ChargingSettings(val stayOnWhileCharging: Boolean, val idlePowerOffMinutes: Int) {
    init {
        require(idlePowerOffMinutes in 1..255) {
            "idle power-off must be 1..255 minutes, not $idlePowerOffMinutes"
        }
    }
}
