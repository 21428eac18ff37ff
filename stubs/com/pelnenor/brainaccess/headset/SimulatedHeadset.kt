/*
 * Stand-in for a BrainAccess headset, which these machines lack: a GattConnection that answers
 * what the library reads, writes and observes by the characteristic UUIDs and byte layouts in
 * protocol/ (GattUuids, PacketCodec, TimeSyncBlock, BatteryGauge, ChargingSettings, DeviceInfo).
 * Every answer is computed from what it is given or written: the config blob it was sent, the
 * samples a caller hands to sendSamples (packed into the wire format PacketCodec decodes), its own
 * clock for time-sync replies, and the OTA commands and image bytes it receives. It is no model of
 * the real firmware beyond that.
 */
package com.pelnenor.brainaccess.headset

import com.pelnenor.brainaccess.core.BrainAccessError
import com.pelnenor.brainaccess.core.DeviceId
import com.pelnenor.brainaccess.core.DiscoveredDevice
import com.pelnenor.brainaccess.core.GattConnection
import com.pelnenor.brainaccess.core.LinkInfo
import com.pelnenor.brainaccess.protocol.DeviceConfig
import com.pelnenor.brainaccess.protocol.DeviceHardware
import com.pelnenor.brainaccess.protocol.Electrodes
import com.pelnenor.brainaccess.protocol.GattUuids
import com.pelnenor.brainaccess.protocol.OtaControl
import com.pelnenor.brainaccess.protocol.TimeSyncBlock
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * One simulated headset of [hardware], connected while [connected] is true. [missing] names
 * characteristics it does not expose, as an older or smaller device would.
 */
class SimulatedHeadset(
    val hardware: DeviceHardware = DeviceHardware.MINI_V2,
    missing: Set<String> = emptySet(),
    private val firmwareVersion: String = "1.4.0",
    private val hardwareVersion: String = "1.0",
    private val serialNumber: String = "SIM-0001",
) : GattConnection {
    override val id: DeviceId = DeviceId("00:00:5E:00:53:01")

    /** What a scan reports for this headset. */
    val discovered: DiscoveredDevice =
        DiscoveredDevice(id, "BA ${hardware.model.template} $serialNumber", hardware.model, -50)

    private val exposed = CHARACTERISTICS.filterNot { uuid -> missing.any { it.equals(uuid, true) } }.toSet()
    private val epochNs = System.nanoTime()
    private val notifications = HashMap<String, MutableSharedFlow<ByteArray>>()
    private val notifying = HashSet<String>()

    private val _connected = MutableStateFlow(false)
    override val connected: StateFlow<Boolean> = _connected
    private val _link = MutableStateFlow(LinkInfo(intervalUnits = 6, latency = 0, supervisionTimeoutUnits = 400))
    override val link: StateFlow<LinkInfo> = _link

    /** Battery level in percent, as the Battery Level characteristic gives it. */
    var batteryLevel: Int = 80
        private set
    private var powerState = 0

    init {
        setPower(charging = false, chargerConnected = false, batteryLow = false)
    }

    /** Battery voltage that the energy status reports. */
    var voltageMv: Float = 3900f

    /** Battery current that the energy status reports; negative while discharging. */
    var currentMa: Float = -120f

    /** Battery health that the health status reports. */
    var healthPct: Int = 100
    private var stayOnWhileCharging: Byte = 0
    private var idlePowerOffMinutes: Byte = 30

    /** The last config blob the headset accepted; null before the first. */
    var config: ByteArray? = null
        private set
    private var commandStatus: Byte = 0

    /** The output mode code last written. */
    var outputMode: Byte = 0
        private set
    private var digitalInput = false

    /** True between a stream start and stop. */
    var streaming: Boolean = false
        private set
    private var streamGen = 0
    private var nextSample = 0L
    private var lastSampleNs = 0L
    private var syncSeq = 0

    private var otaPacketSize = 0
    private var otaImage: ByteArrayOutputStream? = null

    /** The last firmware image completed over the air; null before the first. */
    var firmware: ByteArray? = null
        private set

    /** Sets the battery level and notifies it. */
    fun setBattery(level: Int) {
        batteryLevel = level
        notify(GattUuids.BATTERY_LEVEL_CHARACTERISTIC, byteArrayOf(level.toByte()))
    }

    /** Sets the power state flags and notifies the Battery Level Status. */
    fun setPower(charging: Boolean, chargerConnected: Boolean, batteryLow: Boolean) {
        powerState = (if (chargerConnected) 1 else 0) shl 1 or
            ((if (charging) 1 else 2) shl 5) or ((if (batteryLow) 2 else 1) shl 7)
        notify(GattUuids.BATTERY_LEVEL_STATUS_CHARACTERISTIC, levelStatus())
    }

    /** Drops the link, as walking out of range would. */
    fun dropLink() {
        _connected.value = false
        streaming = false
    }

    /** Moves the sample counter on by [count] without sending, as lost packets would. */
    fun skipSamples(count: Int) {
        nextSample += count
    }

    /**
     * Sends one stream packet holding [frames], each the raw ADC counts of the active channels;
     * [contact] holds one flag per channel of the model, [digital] one level per frame while the
     * digital input is on.
     */
    fun sendSamples(frames: List<IntArray>, contact: BooleanArray? = null, digital: BooleanArray? = null) {
        check(streaming) { "the headset is not streaming" }
        val blob = config!!
        val channels = hardware.model.channelCount
        val active = (0 until channels).filter { blob[1 + it].toInt() != 0 }
        val impedance = blob[0].toInt() != 0
        val out = ByteArrayOutputStream()
        val last: Long
        if (impedance) {
            // Item-major 24-bit samples; the counter steps 25 ADC samples per active channel.
            for (frame in frames) for (value in frame) put24(out, value)
            last = nextSample + (frames.size - 1L) * 25 * active.size
            nextSample = last + 25L * active.size
        } else {
            // A 24-bit seed per channel, then 12-bit deltas in steps of 4 counts, most
            // significant bit first.
            for (value in frames[0]) put24(out, value)
            val previous = frames[0].copyOf()
            var bits = 0L
            var count = 0
            for (frame in frames.drop(1)) {
                for (c in frame.indices) {
                    val delta = ((frame[c] - previous[c]) / 4).coerceIn(-2048, 2047)
                    previous[c] += delta * 4
                    bits = (bits shl 12) or (delta and 0xFFF).toLong()
                    count += 12
                    while (count >= 8) {
                        count -= 8
                        out.write((bits shr count).toInt() and 0xFF)
                    }
                }
            }
            if (count > 0) out.write((bits shl (8 - count)).toInt() and 0xFF)
            last = nextSample + frames.size - 1
            nextSample = last + 1
        }
        // IMU footer: gyro before accel, at rest with 1 g on Z.
        if (hardware.hasGyro) repeat(6) { out.write(0) }
        if (hardware.hasAccel) {
            val g = hardware.accelCountsPerG.toInt()
            out.write(byteArrayOf(0, 0, 0, 0, g.toByte(), (g shr 8).toByte()))
        }
        val flags = contact ?: BooleanArray(channels) { it in active }
        for (b in 0 until (channels + 7) / 8) {
            out.write((0 until 8).sumOf { i -> if (flags.getOrElse(b * 8 + i) { false }) 1 shl i else 0 })
        }
        for (i in 0 until 4) out.write((last shr (8 * i)).toInt() and 0xFF)
        out.write(active.size * 3)
        if (digitalInput) {
            val levels = digital ?: BooleanArray(frames.size)
            for (b in 0 until (levels.size + 7) / 8) {
                out.write((0 until 8).sumOf { i -> if (levels.getOrElse(b * 8 + i) { false }) 1 shl i else 0 })
            }
            out.write(levels.size)
        }
        lastSampleNs = System.nanoTime()
        sendPacket(out.toByteArray())
    }

    /** Sends [packet] as it is on the stream data characteristic. */
    fun sendPacket(packet: ByteArray) {
        notify(GattUuids.STREAM_DATA_CHARACTERISTIC, packet)
    }

    override fun has(characteristic: String): Boolean = key(characteristic) in exposed

    override suspend fun discoverServices() = requireLink()

    override suspend fun requestMtu(mtu: Int): Int {
        requireLink()
        val granted = mtu.coerceIn(23, MAX_MTU)
        _link.update { it.copy(mtu = granted) }
        return granted
    }

    override suspend fun read(characteristic: String): ByteArray {
        requireLink()
        return when (val uuid = expose(characteristic)) {
            GattUuids.MANUFACTURER_NAME_CHARACTERISTIC -> Electrodes.MANUFACTURER.toByteArray()
            GattUuids.MODEL_NUMBER_CHARACTERISTIC -> hardware.code.toString().toByteArray()
            GattUuids.HARDWARE_VERSION_CHARACTERISTIC -> hardwareVersion.toByteArray()
            GattUuids.FIRMWARE_VERSION_CHARACTERISTIC -> firmwareVersion.toByteArray()
            GattUuids.SERIAL_NUMBER_CHARACTERISTIC -> serialNumber.toByteArray()
            GattUuids.BATTERY_LEVEL_CHARACTERISTIC -> byteArrayOf(batteryLevel.toByte())
            GattUuids.BATTERY_LEVEL_STATUS_CHARACTERISTIC -> levelStatus()
            GattUuids.BATTERY_ENERGY_STATUS_CHARACTERISTIC -> byteArrayOf(0) + half(voltageMv) + half(currentMa)
            GattUuids.BATTERY_HEALTH_STATUS_CHARACTERISTIC -> byteArrayOf(0, healthPct.toByte())
            GattUuids.STAY_ON_WHILE_CHARGING_CHARACTERISTIC -> byteArrayOf(stayOnWhileCharging)
            GattUuids.IDLE_POWER_OFF_CHARACTERISTIC -> byteArrayOf(idlePowerOffMinutes)
            GattUuids.STREAM_STATUS_CHARACTERISTIC -> byteArrayOf(commandStatus)
            GattUuids.TIME_SYNC_CHARACTERISTIC -> timeSyncReply()
            else -> throw BrainAccessError.GattError(GATT_READ_NOT_PERMITTED, "read ${GattUuids.nameOf(uuid)}")
        }
    }

    override suspend fun write(characteristic: String, value: ByteArray) {
        requireLink()
        when (val uuid = expose(characteristic)) {
            GattUuids.CHANNELS_CONFIG_CHARACTERISTIC -> applyConfig(value)
            GattUuids.OUTPUT_MODE_CHARACTERISTIC -> outputMode = value[0]
            GattUuids.STREAM_OPTIONS_CHARACTERISTIC -> digitalInput = value[0].toInt() != 0
            GattUuids.STREAM_CONTROL_CHARACTERISTIC -> control(value[0].toInt() != 0)
            GattUuids.STAY_ON_WHILE_CHARGING_CHARACTERISTIC -> stayOnWhileCharging = value[0]
            GattUuids.IDLE_POWER_OFF_CHARACTERISTIC -> idlePowerOffMinutes = value[0]
            GattUuids.FIRMWARE_UPDATE_PACKET_CHARACTERISTIC -> otaPacket(value)
            GattUuids.FIRMWARE_UPDATE_CONTROL_CHARACTERISTIC -> otaControl(value[0])
            else -> throw BrainAccessError.GattError(GATT_WRITE_NOT_PERMITTED, "write ${GattUuids.nameOf(uuid)}")
        }
    }

    override suspend fun setNotify(characteristic: String, enable: Boolean) {
        requireLink()
        val uuid = expose(characteristic)
        if (enable) notifying.add(uuid) else notifying.remove(uuid)
    }

    override fun observe(characteristic: String): Flow<ByteArray> = flow(key(characteristic))

    override suspend fun disconnect() {
        notifying.clear()
        dropLink()
    }

    /** Opens the link, as a connect does. */
    fun open() {
        _connected.value = true
    }

    private fun applyConfig(blob: ByteArray) {
        val channels = hardware.model.channelCount
        val srate = SRATE_CODES[blob.last().toInt()]
        val fits = blob.size == 1 + channels + (channels + 7) / 8 + 1 && srate in hardware.supportedSrates &&
            (1..channels).all { blob[it].toInt() == 0 || blob[it].toInt() in DeviceConfig.VALID_GAINS }
        if (fits) config = blob
        commandStatus = if (fits) 0 else STATUS_CONFIG_REJECTED
    }

    private fun control(start: Boolean) {
        val anyActive = config?.let { blob -> (1..hardware.model.channelCount).any { blob[it].toInt() != 0 } } == true
        commandStatus = if (start && !anyActive) STATUS_START_FAILED else 0
        streaming = start && anyActive
        if (!start) digitalInput = false
        if (streaming) {
            streamGen = (streamGen + 1) and 0xFF
            nextSample = 0
            lastSampleNs = 0
        }
    }

    private fun otaPacket(value: ByteArray) {
        val image = otaImage
        if (image == null) {
            otaPacketSize = (value[0].toInt() and 0xFF) or ((value[1].toInt() and 0xFF) shl 8)
        } else {
            require(value.size <= otaPacketSize) { "firmware packet of ${value.size} B exceeds $otaPacketSize B" }
            image.write(value)
        }
    }

    private fun otaControl(command: Byte) {
        val status = when (command) {
            // An update needs enough charge to finish.
            OtaControl.REQUEST -> if (batteryLevel < OTA_MIN_BATTERY) {
                OtaControl.REQUEST_NAK
            } else {
                otaImage = ByteArrayOutputStream()
                OtaControl.REQUEST_ACK
            }
            OtaControl.DONE -> {
                val image = otaImage?.toByteArray()
                otaImage = null
                if (image != null && image.isNotEmpty()) {
                    firmware = image
                    OtaControl.DONE_ACK
                } else {
                    OtaControl.DONE_NAK
                }
            }
            else -> OtaControl.NOP
        }
        notify(GattUuids.FIRMWARE_UPDATE_STATUS_CHARACTERISTIC, byteArrayOf(status))
    }

    /** A time-sync reply for this moment, laid out as TimeSyncBlock parses it. */
    private fun timeSyncReply(): ByteArray {
        val now = System.nanoTime()
        val impedance = config?.let { it[0].toInt() != 0 } == true
        val valid = streaming && lastSampleNs != 0L
        val flags = (if (streaming) TimeSyncBlock.FLAG_STREAMING else 0) or
            (if (impedance) TimeSyncBlock.FLAG_IMPEDANCE else 0) or (if (valid) TimeSyncBlock.FLAG_SAMPLE_VALID else 0)
        val reply = ByteArray(TimeSyncBlock.REPLY_SIZE)
        reply[TimeSyncBlock.OFFSET_VERSION] = TimeSyncBlock.PROTOCOL_VERSION.toByte()
        reply[TimeSyncBlock.OFFSET_FLAGS] = flags.toByte()
        reply[TimeSyncBlock.OFFSET_STREAM_GEN] = streamGen.toByte()
        syncSeq = (syncSeq + 1) and 0xFF
        reply[TimeSyncBlock.OFFSET_SEQ] = syncSeq.toByte()
        put32(reply, TimeSyncBlock.OFFSET_SAMPLE_NUMBER, if (valid) nextSample - 1 else 0)
        put32(reply, TimeSyncBlock.OFFSET_SAMPLE_AGE_US, if (valid) (now - lastSampleNs) / 1000 else TimeSyncBlock.SAMPLE_AGE_INVALID)
        put32(reply, TimeSyncBlock.OFFSET_T_NOW_US, (now - epochNs) / 1000)
        val interval = _link.value.intervalUnits ?: 0
        reply[TimeSyncBlock.OFFSET_CONN_INTERVAL] = interval.toByte()
        reply[TimeSyncBlock.OFFSET_CONN_INTERVAL + 1] = (interval shr 8).toByte()
        return reply
    }

    private fun levelStatus(): ByteArray =
        byteArrayOf(0, powerState.toByte(), (powerState shr 8).toByte(), batteryLevel.toByte())

    private fun notify(uuid: String, value: ByteArray) {
        if (_connected.value && key(uuid) in notifying) flow(key(uuid)).tryEmit(value)
    }

    @Synchronized
    private fun flow(uuid: String): MutableSharedFlow<ByteArray> =
        notifications.getOrPut(uuid) { MutableSharedFlow(extraBufferCapacity = 4096) }

    private fun requireLink() {
        if (!_connected.value) throw BrainAccessError.NotConnected
    }

    private fun expose(characteristic: String): String =
        key(characteristic).takeIf { it in exposed } ?: throw BrainAccessError.GattError(GATT_NOT_FOUND, characteristic)

    private companion object {
        const val MAX_MTU = 247
        const val OTA_MIN_BATTERY = 20
        const val STATUS_CONFIG_REJECTED: Byte = 0x02
        const val STATUS_START_FAILED: Byte = 0x03
        const val GATT_READ_NOT_PERMITTED = 2
        const val GATT_WRITE_NOT_PERMITTED = 3
        const val GATT_NOT_FOUND = 10
        val SRATE_CODES = mapOf(6 to 250, 5 to 500, 4 to 1000, 3 to 2000)

        /** The characteristics a full headset exposes. */
        val CHARACTERISTICS = setOf(
            GattUuids.MANUFACTURER_NAME_CHARACTERISTIC, GattUuids.MODEL_NUMBER_CHARACTERISTIC,
            GattUuids.HARDWARE_VERSION_CHARACTERISTIC, GattUuids.FIRMWARE_VERSION_CHARACTERISTIC,
            GattUuids.SERIAL_NUMBER_CHARACTERISTIC, GattUuids.STREAM_CONTROL_CHARACTERISTIC,
            GattUuids.CHANNELS_CONFIG_CHARACTERISTIC, GattUuids.STREAM_DATA_CHARACTERISTIC,
            GattUuids.STREAM_STATUS_CHARACTERISTIC, GattUuids.OUTPUT_MODE_CHARACTERISTIC,
            GattUuids.BATTERY_LEVEL_CHARACTERISTIC, GattUuids.BATTERY_LEVEL_STATUS_CHARACTERISTIC,
            GattUuids.BATTERY_ENERGY_STATUS_CHARACTERISTIC, GattUuids.BATTERY_HEALTH_STATUS_CHARACTERISTIC,
            GattUuids.FIRMWARE_UPDATE_CONTROL_CHARACTERISTIC, GattUuids.FIRMWARE_UPDATE_STATUS_CHARACTERISTIC,
            GattUuids.FIRMWARE_UPDATE_PACKET_CHARACTERISTIC, GattUuids.STAY_ON_WHILE_CHARGING_CHARACTERISTIC,
            GattUuids.IDLE_POWER_OFF_CHARACTERISTIC, GattUuids.STREAM_OPTIONS_CHARACTERISTIC,
            GattUuids.TIME_SYNC_CHARACTERISTIC,
        )

        fun key(uuid: String): String = uuid.uppercase(Locale.ROOT)

        fun put24(out: ByteArrayOutputStream, value: Int) {
            for (i in 0 until 3) out.write((value shr (8 * i)) and 0xFF)
        }

        fun put32(out: ByteArray, at: Int, value: Long) {
            for (i in 0 until 4) out[at + i] = (value shr (8 * i)).toByte()
        }

        /** [value] as a little-endian half-precision float; tiny values become zero. */
        fun half(value: Float): ByteArray {
            val bits = value.toRawBits()
            val sign = (bits ushr 16) and 0x8000
            val exponent = ((bits ushr 23) and 0xFF) - 127 + 15
            val h = when {
                exponent <= 0 -> sign
                exponent >= 31 -> sign or 0x7C00
                else -> sign or (exponent shl 10) or ((bits and 0x7FFFFF) ushr 13)
            }
            return byteArrayOf(h.toByte(), (h shr 8).toByte())
        }
    }
}
