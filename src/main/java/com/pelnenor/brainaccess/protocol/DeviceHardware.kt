/*
 * Maps the model-number code a device reports to a hardware variant that records its IMU fit,
 * accelerometer scale and supported rates, and converts raw accel and gyro counts to physical
 * units. Lookups trim the text, parse it as an integer and match it against the codes. HALO is
 * further split by the hardware major version, and legacyDefault picks a variant from the model
 * alone.
 */
package com.pelnenor.brainaccess.protocol

/** LSB counts per g for the ADXL343. */
const val ADXL343_COUNTS_PER_G: Float = 256f

/** LSB counts per g for the ICM42670 accel. */
const val ICM42670_COUNTS_PER_G: Float = 16384f

/** Gyro full scale in degrees per second. */
const val GYRO_FULL_SCALE_DPS: Float = 250f

/** Standard gravity in m/s^2. */
const val STANDARD_GRAVITY: Float = 9.80665f

/** Sample rates supported by the V2 hardware. */
private val V2_SRATES: Set<Int> = setOf(250, 500)

/** The concrete hardware variant behind an advertised [DeviceModel], identified by its model-number [code]. */
enum class DeviceHardware(
    val code: Int,
    val model: DeviceModel,
    val hasAccel: Boolean,
    val hasGyro: Boolean,
    val accelCountsPerG: Float,
    val supportedSrates: Set<Int>,
) {
    // MINI_V2, MIDI and MAXI get a 6-byte IMU footer, EXG8 and HALO_V3 get 12 bytes, and HALO and
    // HALO_V2 get none.
    MINI_V2(0, DeviceModel.MINI, true, false, ADXL343_COUNTS_PER_G, V2_SRATES),
    MIDI(1, DeviceModel.MIDI, true, false, ADXL343_COUNTS_PER_G, V2_SRATES),
    MAXI(2, DeviceModel.MAXI, true, false, ADXL343_COUNTS_PER_G, V2_SRATES),
    HALO(4, DeviceModel.HALO, false, false, 0f, V2_SRATES),
    HALO_V2(5, DeviceModel.HALO, false, false, 0f, V2_SRATES),
    EXG8(6, DeviceModel.EXG8, true, true, ICM42670_COUNTS_PER_G, setOf(250, 500, 1000, 2000)),
    HALO_V3(7, DeviceModel.HALO, true, true, ICM42670_COUNTS_PER_G, setOf(250, 500, 1000));

    /** Bytes of IMU data appended to each packet: 6 for the accel, 6 for the gyro. */
    val imuFooterBytes: Int get() = (if (hasAccel) 6 else 0) + (if (hasGyro) 6 else 0)

    /** Whether this hardware can stand behind the [advertised] model; EXG8 also advertises as MINI. */
    fun carries(advertised: DeviceModel): Boolean =
        model == advertised || (this == EXG8 && advertised == DeviceModel.MINI)

    // Example: 256 counts on an ADXL343 variant gives 256 × 9.80665 / 256 = 9.80665 m/s².
    fun accelToMetersPerSecondSquared(counts: Float): Float =
        counts * STANDARD_GRAVITY / accelCountsPerG

    companion object {
        /**
         * Scales a signed 16-bit count so that 32768 maps to 250 deg/s; for example, 16384 counts
         * gives 125 deg/s.
         */
        fun gyroToDegreesPerSecond(counts: Float): Float = counts * GYRO_FULL_SCALE_DPS / 32768f

        /**
         * Trims spaces and control characters first, so " 4" resolves to HALO; null, non-numeric
         * or unknown codes give null.
         */
        fun fromModelNumber(text: String?): DeviceHardware? =
            text?.trim { it <= ' ' }?.toIntOrNull()?.let { code -> entries.firstOrNull { it.code == code } }

        /** Resolves the hardware from the model number, telling HALO revisions apart by the hardware major version. */
        fun fromDeviceInfo(modelNumber: String?, hardwareVersion: String?): DeviceHardware? {
            val hw = fromModelNumber(modelNumber)
            if (hw != HALO) return hw
            // Keeps only the text before the first dot, so "2.1" gives 2 and selects HALO_V2; any
            // other or unparsable version keeps HALO.
            val major = hardwareVersion?.trim { it <= ' ' }?.substringBefore('.')?.toIntOrNull()
            return if (major == 2) HALO_V2 else HALO
        }

        /**
         * The when is exhaustive over DeviceModel, so a new model must be mapped here before this
         * compiles; HALO defaults to HALO_V2.
         */
        fun legacyDefault(model: DeviceModel): DeviceHardware = when (model) {
            DeviceModel.HALO -> HALO_V2
            DeviceModel.MINI -> MINI_V2
            DeviceModel.MIDI -> MIDI
            DeviceModel.MAXI -> MAXI
            DeviceModel.EXG8 -> EXG8
        }
    }
}
