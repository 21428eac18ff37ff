/*
 * Gathers the device's Bluetooth GATT service, characteristic and descriptor UUIDs as uppercase
 * string constants grouped by service, and offers a reverse lookup from a UUID string to a
 * readable label. The private names map is keyed by those same constants, and nameOf uppercases
 * its argument before the lookup, so the constants must stay uppercase for matches to work.
 * Nothing here holds state or performs I/O.
 */
package com.pelnenor.brainaccess.protocol

object GattUuids {
    // === Device Information Service UUIDs ===
    const val DEVICE_INFORMATION_SERVICE = "0000180A-0000-1000-8000-00805F9B34FB"
    /**
     * Constants shaped 0000xxxx-0000-1000-8000-00805F9B34FB are 16-bit assigned numbers written
     * out on the Bluetooth base UUID; the rest are full vendor-chosen 128-bit values.
     */
    const val MODEL_NUMBER_CHARACTERISTIC = "00002A24-0000-1000-8000-00805F9B34FB"
    const val HARDWARE_VERSION_CHARACTERISTIC = "00002A27-0000-1000-8000-00805F9B34FB"
    const val FIRMWARE_VERSION_CHARACTERISTIC = "00002A26-0000-1000-8000-00805F9B34FB"
    const val MANUFACTURER_NAME_CHARACTERISTIC = "00002A29-0000-1000-8000-00805F9B34FB"
    /**
     * These three check constants sit under the Device Information heading but use vendor 128-bit
     * values; the headings only group the source and do not affect lookup.
     */
    const val CHECK_BATTERY_CHIP_CHARACTERISTIC = "059DC6A5-BD31-4C81-AA75-70C5E4600610"
    const val CHECK_ACCELEROMETER_CHARACTERISTIC = "0E4C9350-BCDE-407E-8A50-F71A1AE71D26"
    const val CHECK_ADS_CHIP_CHARACTERISTIC = "48083F25-6682-4D1D-AD3C-81BA55F88904"
    const val SERIAL_NUMBER_CHARACTERISTIC = "00002A25-0000-1000-8000-00805F9B34FB"

    // === Stream Service UUIDs ===
    const val STREAM_SERVICE = "ACE20BB6-5D39-45DE-9F21-B101ACF45B9B"
    /**
     * Every stream characteristic is a vendor 128-bit value; only the descriptor below uses
     * base-UUID form.
     */
    const val STREAM_CONTROL_CHARACTERISTIC = "49BEBA02-5F6B-4CA2-B3C9-2E6B71AA9392"
    const val CHANNELS_CONFIG_CHARACTERISTIC = "3467E3A2-4511-AE66-7515-B26FCE099337"
    const val STREAM_DATA_CHARACTERISTIC = "A12F7C4B-9E8D-6A53-1E0F-C274815B36D7"
    const val STREAM_STATUS_CHARACTERISTIC = "E7945B26-141C-4459-8090-33B8BC85CEE8"
    const val OUTPUT_MODE_CHARACTERISTIC = "6D3AF182-47C9-4E5B-A012-8C6F35D49B21"
    /**
     * The one descriptor in this table shares the names map with services and characteristics, so
     * nameOf cannot tell which kind a UUID is.
     */
    const val STREAM_DATA_DESCRIPTOR = "00002902-0000-1000-8000-00805F9B34FB"

    // === Battery Service UUIDs ===
    const val BATTERY_SERVICE = "0000180F-0000-1000-8000-00805F9B34FB"
    const val BATTERY_INFORMATION_CHARACTERISTIC = "00002BEC-0000-1000-8000-00805F9B34FB"
    const val BATTERY_LEVEL_CHARACTERISTIC = "00002A19-0000-1000-8000-00805F9B34FB"
    const val BATTERY_LEVEL_STATUS_CHARACTERISTIC = "00002BED-0000-1000-8000-00805F9B34FB"
    const val BATTERY_ENERGY_STATUS_CHARACTERISTIC = "00002BF0-0000-1000-8000-00805F9B34FB"
    const val BATTERY_HEALTH_STATUS_CHARACTERISTIC = "00002BEA-0000-1000-8000-00805F9B34FB"

    // === Firmware Update Service UUIDs ===
    const val FIRMWARE_UPDATE_SERVICE = "A3543662-77AB-47E4-A9E1-7C2CFF80798F"
    /**
     * Like the charging, stream options and time sync groups below, every firmware update UUID is
     * a vendor 128-bit value.
     */
    const val FIRMWARE_UPDATE_CONTROL_CHARACTERISTIC = "C71A59D2-D06C-42CE-A23B-30FCA36A11FC"
    const val FIRMWARE_UPDATE_STATUS_CHARACTERISTIC = "88C5128F-87E9-46BD-9F96-5D61F27C7438"
    const val FIRMWARE_UPDATE_PACKET_CHARACTERISTIC = "177307E5-22F9-419C-B40A-D5777B767536"

    // === Charging Settings Service UUIDs ===
    const val CHARGING_SETTINGS_SERVICE = "12AF3C98-4BD2-71E0-A615-5933CB7D8244"
    const val STAY_ON_WHILE_CHARGING_CHARACTERISTIC = "7E291FA1-CC5B-6A94-3E2B-B810D46692EF"
    const val IDLE_POWER_OFF_CHARACTERISTIC = "F48D62C0-379E-11B3-5AF7-C1489B2E73DA"

    // === Stream Options Service UUIDs ===
    const val STREAM_OPTIONS_SERVICE = "CE293E15-9BCC-4892-9FDA-A731084EF8E3"
    const val STREAM_OPTIONS_CHARACTERISTIC = "E76F5641-13C3-458B-8AE3-FD8663CFF8FC"

    // === Time Synchronization Service UUIDs ===
    const val TIME_SYNC_SERVICE = "6CF3FA31-180A-41FB-8A00-8136F4AF46FA"
    const val TIME_SYNC_CHARACTERISTIC = "C12B39E4-7D6F-457F-A78A-FC9FC880240C"

    /**
     * Has exactly one entry per constant above, 33 in all; a new constant added without an entry
     * here makes nameOf return "Unknown UUID", and a constant written in lowercase would never
     * match because lookups are uppercased.
     */
    private val names = mapOf(
        DEVICE_INFORMATION_SERVICE to "Device Information Service",
        MODEL_NUMBER_CHARACTERISTIC to "Model Number Characteristic",
        HARDWARE_VERSION_CHARACTERISTIC to "Hardware Version Characteristic",
        FIRMWARE_VERSION_CHARACTERISTIC to "Firmware Version Characteristic",
        MANUFACTURER_NAME_CHARACTERISTIC to "Manufacturer Name Characteristic",
        CHECK_BATTERY_CHIP_CHARACTERISTIC to "Check Battery Chip Characteristic",
        CHECK_ACCELEROMETER_CHARACTERISTIC to "Check Accelerometer Characteristic",
        CHECK_ADS_CHIP_CHARACTERISTIC to "Check ADS Chip Characteristic",
        SERIAL_NUMBER_CHARACTERISTIC to "Serial Number Characteristic",
        STREAM_SERVICE to "Stream Service",
        STREAM_CONTROL_CHARACTERISTIC to "Stream Control Characteristic",
        CHANNELS_CONFIG_CHARACTERISTIC to "Channels Config Characteristic",
        STREAM_DATA_CHARACTERISTIC to "Stream Data Characteristic",
        STREAM_STATUS_CHARACTERISTIC to "Stream Status Characteristic",
        OUTPUT_MODE_CHARACTERISTIC to "Output Mode Characteristic",
        STREAM_DATA_DESCRIPTOR to "Stream Data Descriptor",
        BATTERY_SERVICE to "Battery Service",
        BATTERY_INFORMATION_CHARACTERISTIC to "Battery Information Characteristic",
        BATTERY_LEVEL_CHARACTERISTIC to "Battery Level Characteristic",
        BATTERY_LEVEL_STATUS_CHARACTERISTIC to "Battery Level Status Characteristic",
        BATTERY_ENERGY_STATUS_CHARACTERISTIC to "Battery Energy Status Characteristic",
        BATTERY_HEALTH_STATUS_CHARACTERISTIC to "Battery Health Status Characteristic",
        FIRMWARE_UPDATE_SERVICE to "Firmware Update Service",
        FIRMWARE_UPDATE_CONTROL_CHARACTERISTIC to "Firmware Update Control Characteristic",
        FIRMWARE_UPDATE_STATUS_CHARACTERISTIC to "Firmware Update Status Characteristic",
        FIRMWARE_UPDATE_PACKET_CHARACTERISTIC to "Firmware Update Packet Characteristic",
        CHARGING_SETTINGS_SERVICE to "Charging Settings Service",
        STAY_ON_WHILE_CHARGING_CHARACTERISTIC to "Stay On While Charging Characteristic",
        IDLE_POWER_OFF_CHARACTERISTIC to "Idle Power-Off Characteristic",
        STREAM_OPTIONS_SERVICE to "Stream Options Service",
        STREAM_OPTIONS_CHARACTERISTIC to "Stream Options Characteristic",
        TIME_SYNC_SERVICE to "Time Sync Service",
        TIME_SYNC_CHARACTERISTIC to "Time Sync Characteristic",
    )

    /**
     * Uppercasing lets lowercase text, as java.util.UUID.toString produces, match:
     * "00002a19-0000-1000-8000-00805f9b34fb" gives "Battery Level Characteristic". No other
     * normalisation occurs, so a short form such as "2A19" or a string with spaces gives "Unknown
     * UUID".
     */
    fun nameOf(uuid: String): String = names[uuid.uppercase()] ?: "Unknown UUID"
}
