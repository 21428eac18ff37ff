/*
 * Byte codes for firmware-update control: request and done commands, each with ack and nak
 * replies, plus a no-op.
 */
package com.pelnenor.brainaccess.protocol

/** Firmware-update (OTA) control command codes. */
object OtaControl {
    const val NOP: Byte = 0x00
    const val REQUEST: Byte = 0x01
    const val REQUEST_ACK: Byte = 0x02
    const val REQUEST_NAK: Byte = 0x03
    const val DONE: Byte = 0x04
    const val DONE_ACK: Byte = 0x05
    const val DONE_NAK: Byte = 0x06
}
