/*
 * Decodes a battery reading from three raw byte payloads. The energy payload is required and
 * supplies voltage and current, each as a little-endian half-precision value. The status and
 * health payloads each add one optional single-byte percentage. Every 16-bit field goes through
 * le16 and then float16ToFloat.
 */
package com.pelnenor.brainaccess.core

/**
 * Battery gauge reading decoded from the raw status, health and energy payloads.
 */
data class BatteryGauge(
    val voltageMv: Float,
    val currentMa: Float,
    val healthPct: Float?,
    val chargeLevelPct: Float?,
) {
    companion object {
        private const val ENERGY_LEN = 5
        private const val STATUS_LEN = 4
        private const val HEALTH_LEN = 2

        internal fun decode(
            status: ByteArray?,
            health: ByteArray?,
            energy: ByteArray?,
        ): BatteryGauge? {
            // Without five energy bytes the whole reading is null, while a short or missing status
            // or health payload only nulls its own field.
            if (energy == null || energy.size < ENERGY_LEN) return null
            // Byte 0 is skipped, voltage comes from bytes 1–2 and current from bytes 3–4.
            val voltage = le16(energy, 1)
            val current = le16(energy, 3)

            val charge = if (status != null && status.size >= STATUS_LEN) {
                (status[3].toInt() and 0xFF).toFloat()
            } else {
                null
            }
            val healthPct = if (health != null && health.size >= HEALTH_LEN) {
                (health[1].toInt() and 0xFF).toFloat()
            } else {
                null
            }
            return BatteryGauge(
                voltageMv = float16ToFloat(voltage),
                currentMa = float16ToFloat(current),
                healthPct = healthPct,
                chargeLevelPct = charge,
            )
        }

        /**
         * The low byte comes first, so the bytes 0x00 and 0x3C at `at` give 0x3C00.
         */
        private fun le16(b: ByteArray, at: Int): Int =
            (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

        internal fun float16ToFloat(half: Int): Float {
            val h = half and 0xFFFF
            val sign = (h and 0x8000) shl 16
            val e = (h and 0x7C00) shr 10
            val m = (h and 0x03FF) shl 13
            // For normal values the half exponent is rebiased by 112, which is 127 minus 15. For
            // example, 0x3C00 gives e=15 and a float exponent of 127, which is 1.0f.
            return if (e != 0) {
                java.lang.Float.intBitsToFloat(sign or ((e + 112) shl 23) or m)
            } else if (m == 0) {
                // A zero exponent with zero mantissa gives zero, keeping the sign.
                java.lang.Float.intBitsToFloat(sign)
            } else {
                val v = m.toFloat().toRawBits() ushr 23
                java.lang.Float.intBitsToFloat(
                    sign or ((v - 37) shl 23) or ((m shl (150 - v)) and 0x007FE000),
                )
            }
        }
    }
}
