/*
 * Lists the impedance-measurement modes with the byte code written into the config blob and, for
 * two modes, the highest sample rate at which measurement is usable.
 */
package com.pelnenor.brainaccess.protocol

/** Impedance-measurement mode, sent as the first byte of the config blob. */
enum class ImpedanceMode(val code: Byte, internal val maxMeasurableSrate: Int?) {
    /** Impedance measurement off; plain signal samples. */
    OFF(0x00, maxMeasurableSrate = null),

    /** Impedance measurement at 7.8 Hz; usable up to a 250 Hz sample rate. */
    HZ_7_8(0x01, maxMeasurableSrate = 250),

    /** Impedance measurement at 31.2 Hz; usable up to a 1000 Hz sample rate. */
    HZ_31_2(0x02, maxMeasurableSrate = 1000),

    /** Impedance mode DR/4. */
    DR_DIV4(0x03, maxMeasurableSrate = null),
    ;

    /**
     * True for every mode except OFF, including DR_DIV4.
     */
    val active: Boolean get() = this != OFF
}
