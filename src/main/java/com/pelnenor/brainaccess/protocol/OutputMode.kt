package com.pelnenor.brainaccess.protocol

/** Signal source selected on the device. */
enum class OutputMode(val code: Byte) {
    /** Normal acquisition. */
    NORMAL(0x00),

    /** Device-internal test signal. */
    TEST_SIGNAL(0x01),
}
