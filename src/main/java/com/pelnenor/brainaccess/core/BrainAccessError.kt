/*
 * Defines a closed set of exceptions for device operations, each subtype building its own fixed
 * message and passing it up to Exception. Because the class is sealed, a `when` over a caught
 * BrainAccessError can cover every case without an else branch.
 */
package com.pelnenor.brainaccess.core

/**
 * Typed error for a BrainAccess operation.
 *
 *  - [Timeout] — an operation didn't complete in time.
 *  - [GattError] — a non-success GATT status was returned.
 *  - [BluetoothOff] — the bluetooth adapter is off.
 *  - [MissingPermission] — a bluetooth permission is missing.
 *  - [LocationOff] — location services are off.
 *  - [NotConnected] — the operation needs a connected device.
 *  - [Disconnected] — the device disconnected.
 *  - [OtaNotSupported] / [OtaRejected] / [OtaFailed] — firmware-update failures.
 *  - [TestSignalNotSupported] / [DigitalInputNotSupported] — feature unavailable.
 *  - [ConfigRejected] — the device refused the channel configuration.
 *  - [StreamStartFailed] — the device could not start its EEG converter.
 */
public sealed class BrainAccessError(message: String) : Exception(message) {
    /**
     * The operation text goes only into the message; it is not kept as a property.
     */
    public class Timeout(operation: String) : BrainAccessError("timed out: $operation")

    /**
     * Only this subtype exposes its raw value, so callers can branch on status; e.g. status 8 with
     * operation "read" gives "GATT error 8 during read".
     */
    public class GattError(public val status: Int, operation: String) :
        BrainAccessError("GATT error $status during $operation")

    /**
     * Cases without arguments are data objects: each is one shared instance with a readable
     * toString, and its stack trace is captured once, when the object is first initialised.
     */
    public data object BluetoothOff : BrainAccessError("bluetooth adapter is off")

    public data object MissingPermission : BrainAccessError("missing bluetooth permission")

    public data object LocationOff : BrainAccessError("location services are off")

    public class Disconnected(reason: String) : BrainAccessError("disconnected: $reason")

    public data object NotConnected : BrainAccessError("device is not connected")

    public data object OtaNotSupported : BrainAccessError("device does not support firmware update")

    public data object OtaRejected : BrainAccessError("device rejected the firmware update request")

    public class OtaFailed(reason: String) : BrainAccessError("firmware update failed: $reason")

    public data object TestSignalNotSupported : BrainAccessError("device does not support the test signal")

    public data object DigitalInputNotSupported :
        BrainAccessError("device does not support the digital input")

    public data object ConfigRejected : BrainAccessError("device rejected the channel configuration")

    public data object StreamStartFailed : BrainAccessError("device could not start its EEG converter")
}
