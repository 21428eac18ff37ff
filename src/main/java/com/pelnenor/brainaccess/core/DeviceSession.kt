/*
 * Manages one connected BrainAccess device over a GattConnection and publishes its status through
 * StateFlows that start in an "unknown" state. initialize must run first: it moves the state from
 * Discovering to Ready only after it resolves the hardware, subscribes, writes a config and starts
 * watchers. Config writes go through applyConfig, which stores a config only after the
 * command-response check passes. stream is a cold flow that checks the state and capabilities on
 * collection and returns the state to Ready when it ends. The time-mapping methods read
 * runningStream and timeSync and return null while no stream is running.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.DecodeState
import com.pelnenor.brainaccess.protocol.DeviceConfig
import com.pelnenor.brainaccess.protocol.DeviceHardware
import com.pelnenor.brainaccess.protocol.DeviceModel
import com.pelnenor.brainaccess.protocol.GattUuids
import com.pelnenor.brainaccess.protocol.OutputMode
import com.pelnenor.brainaccess.protocol.PacketCodec
import kotlin.math.floor
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion

/**
 * A connected BrainAccess device: config validation and apply, streaming,
 * time sync, battery and charging state, charging settings and firmware update.
 */
class DeviceSession(
    val id: DeviceId,
    val name: String,
    val model: DeviceModel,
    internal val connection: GattConnection,
    private val store: ConfigStore,
    parentScope: CoroutineScope,
    internal val hostClockNs: () -> Long = { System.nanoTime() },
) {

    // Supervisor child of the parent's job, so one failed watcher doesn't cancel the others.
    internal val job: CompletableJob = SupervisorJob(parentScope.coroutineContext[Job])

    // Watchers launched here are children of job, so cancelling job in disconnect stops all of
    // them, and cancelling the parent's job also cancels them.
    internal val scope: CoroutineScope = CoroutineScope(parentScope.coroutineContext + job)

    // Holds the last config the device accepted, or the model default before any write; it is
    // replaced only after requireConfigAccepted passes.
    @Volatile
    private var config: DeviceConfig = model.defaultConfig()

    // MTU granted by the device during initialize.
    @Volatile
    internal var grantedMtu: Int = FALLBACK_MTU

    // updateBattery copies the battery percentage into whichever instance is current.
    @Volatile
    internal var decodeState: DecodeState = DecodeState()

    internal val timeSync = TimeSync()

    // Set while a stream runs; anchors sample indices to host time.
    @Volatile
    internal var runningStream: StreamClock? = null

    // Stays at the model's legacy default until initialize resolves it from Device Info; its
    // supportedSrates gate both the saved config and configure.
    @Volatile
    var hardware: DeviceHardware = DeviceHardware.legacyDefault(model)
        private set

    // Moves Connecting → Discovering → Ready in initialize, to Error on an initialize failure, and
    // to Disconnected in disconnect; a finished stream turns Streaming back into Ready.
    internal val _state = MutableStateFlow<DeviceState>(DeviceState.Connecting)
    val state: StateFlow<DeviceState> = _state.asStateFlow()

    // -1 means no level yet or an empty read; otherwise it holds the unsigned first byte.
    internal val _battery = MutableStateFlow(-1f)
    val battery: StateFlow<Float> = _battery.asStateFlow()

    // null until a Power State value of at least 3 bytes is decoded, and also when the state bits
    // carry an unmapped code.
    private val _charging = MutableStateFlow<Boolean?>(null)
    val charging: StateFlow<Boolean?> = _charging.asStateFlow()

    // Starts empty, so a reader must not assume one entry per channel before data arrives.
    internal val _contact = MutableStateFlow(BooleanArray(0))
    val contact: StateFlow<BooleanArray> = _contact.asStateFlow()

    internal val _missedSamples = MutableStateFlow(0L)
    val missedSamples: StateFlow<Long> = _missedSamples.asStateFlow()

    private val _chargerConnected = MutableStateFlow<Boolean?>(null)
    val chargerConnected: StateFlow<Boolean?> = _chargerConnected.asStateFlow()

    private val _batteryLow = MutableStateFlow<Boolean?>(null)
    val batteryLow: StateFlow<Boolean?> = _batteryLow.asStateFlow()

    internal val _undecodablePackets = MutableStateFlow(0L)
    val undecodablePackets: StateFlow<Long> = _undecodablePackets.asStateFlow()

    internal val _sampleCounterJumps = MutableStateFlow(0L)
    val sampleCounterJumps: StateFlow<Long> = _sampleCounterJumps.asStateFlow()

    internal val _stalePackets = MutableStateFlow(0L)
    val stalePackets: StateFlow<Long> = _stalePackets.asStateFlow()

    private val _info = MutableStateFlow<DeviceInfo?>(null)
    val info: StateFlow<DeviceInfo?> = _info.asStateFlow()

    /** Live link info, relayed from the connection. */
    val link: StateFlow<LinkInfo>
        get() = connection.link

    // Before initialize this returns the model default, not what the device holds.
    fun currentConfig(): DeviceConfig =
        config

    /**
     * Discover services, negotiate the MTU, read device info, subscribe to battery,
     * charging and device notifications, and apply the saved or default config.
     * A failure is returned as a failed [Result] and moves the state to Error.
     */
    suspend fun initialize(): Result<Unit> {
        // The first failing step aborts the rest; the exception is kept in the Result rather than
        // thrown.
        val result = runCatching {
            _state.value = DeviceState.Discovering
            connection.discoverServices()

            // Stores the MTU the device actually grants, which may be below the requested 512.
            grantedMtu = connection.requestMtu(TARGET_MTU)

            connection.requestHighThroughput()

            // Read Device Information Service.
            val devInfo = readDeviceInfo()
            // Published at once, so info holds a value even when a later step fails.
            _info.value = devInfo

            // Resolve the hardware from Device Info; unknown or mismatched -> the model's default.
            hardware = DeviceHardware.fromDeviceInfo(
                modelNumber = devInfo.modelNumber,
                hardwareVersion = devInfo.hardwareVersion,
            )?.takeIf { it.carries(model) } ?: DeviceHardware.legacyDefault(model)

            // Subscribe battery + initial Battery Level read (UINT8).
            connection.setNotify(GattUuids.BATTERY_LEVEL_CHARACTERISTIC, true)
            // The initial read goes through the same decoder as notifications, so an empty read
            // yields -1.
            updateBattery(connection.read(GattUuids.BATTERY_LEVEL_CHARACTERISTIC))

            // Power State notify to track charging status (best-effort).
            if (connection.has(GattUuids.BATTERY_LEVEL_STATUS_CHARACTERISTIC)) {
                // A failure here is swallowed so initialize goes on; watchCharging starts only
                // when both the subscribe and the read succeed.
                runCatching {
                    connection.setNotify(GattUuids.BATTERY_LEVEL_STATUS_CHARACTERISTIC, true)
                    updateCharging(connection.read(GattUuids.BATTERY_LEVEL_STATUS_CHARACTERISTIC))
                    watchCharging()
                }
            }

            // Device notifications.
            connection.setNotify(GattUuids.STREAM_DATA_CHARACTERISTIC, true)

            // Load the saved config if it fits this device, else the default, and write it.
            val saved = store.load(id)
            // Hardware must be resolved first because the rate check uses it. For example, a saved
            // config whose srate is missing from hardware.supportedSrates, or one with zero active
            // channels, is dropped for the model default.
            val loaded =
                (saved
                    ?.takeIf { it.model == model && hardware.supportedSrates.contains(it.srate) && it.activeCount > 0 })
                    ?: model.defaultConfig()
            // A rejected config throws here and fails initialize with the Error state.
            applyConfig(loaded)

            // Watch connection & battery.
            watchConnection()
            // The watchers start only after the config is applied, so they never run during a
            // failed config write.
            watchBattery()

            // Only promote the Discovering state set above; anything else means the link dropped.
            val promoted = _state.compareAndSet(DeviceState.Discovering, DeviceState.Ready)
            // The exception thrown here is caught by the runCatching above, so the state ends as
            // Error.
            if (!promoted) {
                throw BrainAccessError.Disconnected("the link dropped as the connection was completed")
            }
            Unit
        }
        // Every failure, including the lost promotion, sets Error and is also returned to the
        // caller.
        result.exceptionOrNull()?.let { _state.value = DeviceState.Error(it) }
        return result
    }

    /**
     * Write a new config to the device and persist it.
     */
    suspend fun configure(newConfig: DeviceConfig): Result<Unit> = runCatching {
        // The checks run before any write, so an invalid config leaves the device and the store
        // unchanged and comes back as a failed Result.
        require(newConfig.model == model) { "config is for ${newConfig.model}, device is $model" }
        require(newConfig.srate in hardware.supportedSrates) {
            "$hardware streams at ${hardware.supportedSrates.sorted()} Hz, not ${newConfig.srate} Hz"
        }
        require(newConfig.activeCount > 0) {
            "config has no active channel: a stream without EEG data cannot be decoded"
        }
        applyConfig(newConfig)
    }

    private suspend fun applyConfig(newConfig: DeviceConfig) {
        // The order is write, then check, then commit. A rejected config throws before config or
        // the store change.
        val bytes = PacketCodec.encodeConfig(newConfig)
        connection.write(GattUuids.CHANNELS_CONFIG_CHARACTERISTIC, bytes)
        // A rejected config must fail before it is stored.
        requireConfigAccepted()
        // The in-memory config is set before saving, so a save failure returns a failed Result
        // even though the device and currentConfig already hold the new config.
        config = newConfig
        store.save(id, newConfig)
    }

    /**
     * Check the first byte on the command-response characteristic after a config
     * write and throw [BrainAccessError.ConfigRejected] if it reports a rejection.
     * Devices without that characteristic skip the check; a failed read passes.
     */
    internal suspend fun requireConfigAccepted() {
        if (!connection.has(GattUuids.STREAM_STATUS_CHARACTERISTIC)) return
        val status = runCatching { connection.read(GattUuids.STREAM_STATUS_CHARACTERISTIC) }.getOrNull()
        // An empty response gives null from firstOrNull and so counts as accepted.
        if (status?.firstOrNull() == STATUS_CONFIG_REJECTED) {
            throw BrainAccessError.ConfigRejected
        }
    }

    /**
     * Check the first byte on the command-response characteristic after a stream
     * start and throw [BrainAccessError.StreamStartFailed] if it reports a failed start.
     * Devices without that characteristic skip the check; a failed read passes.
     */
    internal suspend fun requireStreamStarted() {
        if (!connection.has(GattUuids.STREAM_STATUS_CHARACTERISTIC)) return
        // A read failure becomes null and lets the start pass.
        val status = runCatching { connection.read(GattUuids.STREAM_STATUS_CHARACTERISTIC) }.getOrNull()
        if (status?.firstOrNull() == STATUS_START_FAILED) {
            throw BrainAccessError.StreamStartFailed
        }
    }

    /**
     * Stream [EegChunk]s with the current config until the flow is cancelled.
     * Requires the Ready state. [digitalInput] requires [supportsDigitalInput]
     * (throws [BrainAccessError.DigitalInputNotSupported] otherwise);
     * [OutputMode.TEST_SIGNAL] requires [supportsTestSignal] (throws
     * [BrainAccessError.TestSignalNotSupported] otherwise) and impedance mode off.
     */
    @JvmOverloads
    fun stream(
        outputMode: OutputMode = OutputMode.NORMAL,
        digitalInput: Boolean = false,
    ): Flow<EegChunk> = flow {
        // The flow is cold, so every check here runs on each collection, not when stream() is
        // called.
        if (_state.value != DeviceState.Ready) throw BrainAccessError.NotConnected
        // A device with no test-signal characteristic never writes the output mode.
        val modeWritable = supportsTestSignal
        // Snapshots the config once, so a configure during the stream does not change the
        // parameters passed to started.
        val cfg = config
        require(cfg.activeCount > 0) {
            "config has no active channel: a stream without EEG data cannot be decoded"
        }
        if (digitalInput && !supportsDigitalInput) {
            throw BrainAccessError.DigitalInputNotSupported
        }
        if (outputMode == OutputMode.TEST_SIGNAL) {
            // The capability check comes before the impedance check, so a device without the
            // characteristic always gets TestSignalNotSupported.
            if (!modeWritable) throw BrainAccessError.TestSignalNotSupported
            require(!cfg.impedanceMode.active) { "the test signal needs impedance mode OFF" }
        }
        emitAll(started(cfg, outputMode, digitalInput, modeWritable))
    }

    private fun started(
        cfg: DeviceConfig,
        outputMode: OutputMode,
        digitalInput: Boolean,
        modeWritable: Boolean,
    ): Flow<EegChunk> = flow {
        // The collector is handed to runStream, which emits the chunks directly into it.
        runStream(this, cfg, outputMode, digitalInput, modeWritable)
    }.onCompletion {
        // Stop the stream even when the collector was cancelled.
        runCatching { withContext(NonCancellable) { cleanupStream() } }
        // Only Streaming is reverted, so an Error or Disconnected state set during the stream
        // stays in place.
        if (_state.value == DeviceState.Streaming) {
            _state.value = DeviceState.Ready
        }
    }

    /** Runs the stream body (see [StartedFlow]) for one collection, emitting into [collector]. */
    private suspend fun runStream(
        collector: FlowCollector<EegChunk>,
        cfg: DeviceConfig,
        outputMode: OutputMode,
        digitalInput: Boolean,
        modeWritable: Boolean,
    ) = StartedFlow(cfg, this, modeWritable, outputMode, digitalInput)(collector)

    /** Sends the stream stop command (see [StopStreamBlock]). */
    private suspend fun cleanupStream() = coroutineScope(StopStreamBlock(this)::invoke)

    /**
     * Map a host time to the running stream's sample index. Uses the time-sync map
     * when it has an answer outside impedance mode, otherwise extrapolates from the
     * stream's packet mark at the stream rate. `null` when no stream is running.
     */
    @JvmOverloads
    fun sampleIndexAt(hostTimeNs: Long = hostClockNs()): Long? {
        // The time-sync answer is skipped in impedance mode, so only the packet-mark path is used
        // there.
        val clock = runningStream ?: return null
        if (!clock.impedance) {
            val position = timeSync.sampleAt(hostTimeNs)
            if (position != null) {
                return TimeSync.toSampleNumber(position)
            }
        }
        val mark = clock.mark
        // The Long nanosecond difference is divided by a Double, so the result is fractional. At
        // 250 Hz, 10 ms after the mark gives 1e7 / 1e9 × 250 = 2.5 samples.
        val elapsedSamples = (hostTimeNs - mark.hostNs) / NANOS_PER_SECOND * clock.srate
        // Round half away from zero.
        val rounded = if (elapsedSamples >= 0.0) floor(elapsedSamples + 0.5) else -floor(-elapsedSamples + 0.5)
        // Continuing the example, 2.5 rounds to 3 and the result is nextSample + 3, while -2.5
        // rounds to -3. Any negative total is clamped to 0.
        return maxOf(0L, mark.nextSample + rounded.toLong())
    }

    /**
     * The host time of [sample] from the time-sync map. `null` when no stream is
     * running, in impedance mode, or when the map has no answer.
     */
    fun sampleHostTimeNs(sample: Long): Long? {
        val clock = runningStream ?: return null
        if (clock.impedance) return null
        // Keeps the low 32 bits to match the device's 32-bit counter; sample 0x1_0000_0005 maps to
        // counter 5.
        val counter = sample and COUNTER_MASK
        return timeSync.hostNsAtCounter(counter, SAMPLE_INSTANT_OFFSET)
    }

    /**
     * The sample nearest to a host time from the time-sync map. `null` when no
     * stream is running, in impedance mode, or when the map has no answer.
     */
    @JvmOverloads
    fun sampleNearest(hostTimeNs: Long = hostClockNs()): Long? {
        val clock = runningStream ?: return null
        if (clock.impedance) return null
        val position = timeSync.sampleAt(hostTimeNs) ?: return null
        // Subtracts the half-sample offset, then rounds half up. A position of 10.6 gives
        // floor(10.6 − 0.5 + 0.5) = 10.
        val nearest = floor(position - SAMPLE_INSTANT_OFFSET + 0.5).toLong()
        // Zero or negative results become 0; larger ones wrap to 32 bits like the counter.
        return if (nearest <= 0L) 0L else nearest and COUNTER_MASK
    }

    /**
     * Snapshot of the time-sync state. Sample times are available only when the
     * map is valid and a stream outside impedance mode is running.
     */
    fun timeSyncInfo(): TimeSyncInfo {
        // Evaluated at the current host time; the sample-time flag also requires a running,
        // non-impedance stream.
        val base = timeSync.info(hostClockNs())
        val clock = runningStream
        return TimeSyncInfo(
            supported = base.supported,
            pings = base.pings,
            minRttMs = base.minRttMs,
            uplinkEnvelopeMs = base.uplinkEnvelopeMs,
            sampleRateHz = base.sampleRateHz,
            valid = base.valid && clock != null && !clock.impedance,
        )
    }

    /** Unsubscribe device notifications, close the link and cancel the session's jobs. */
    suspend fun disconnect() {
        // Each step sits in its own runCatching, so a failed unsubscribe or close still reaches
        // the state change and the job cancellation.
        runCatching { connection.setNotify(GattUuids.STREAM_DATA_CHARACTERISTIC, false) }
        runCatching { connection.disconnect() }
        _state.value = DeviceState.Disconnected
        // Cancels every watcher launched on scope.
        job.cancel()
    }

    // -- Battery Gauge + charging settings ----------------

    /**
     * Battery Gauge read. `null` when the gauge characteristic isn't exposed;
     * the power-state and health reads are skipped when those aren't exposed.
     */
    suspend fun readBatteryGauge(): BatteryGauge? {
        // The energy read is required and its exceptions reach the caller; the status and health
        // reads are optional and are passed as null when absent.
        if (!connection.has(GattUuids.BATTERY_ENERGY_STATUS_CHARACTERISTIC)) return null
        val energy = connection.read(GattUuids.BATTERY_ENERGY_STATUS_CHARACTERISTIC)
        val status =
            if (connection.has(GattUuids.BATTERY_LEVEL_STATUS_CHARACTERISTIC)) {
                connection.read(GattUuids.BATTERY_LEVEL_STATUS_CHARACTERISTIC)
            } else null
        val health =
            if (connection.has(GattUuids.BATTERY_HEALTH_STATUS_CHARACTERISTIC)) {
                connection.read(GattUuids.BATTERY_HEALTH_STATUS_CHARACTERISTIC)
            } else null
        return BatteryGauge.decode(status, health, energy)
    }

    /** True when both charging settings characteristics are declared on this device. */
    val supportsChargingSettings: Boolean
        get() = connection.has(GattUuids.STAY_ON_WHILE_CHARGING_CHARACTERISTIC) &&
            connection.has(GattUuids.IDLE_POWER_OFF_CHARACTERISTIC)

    /**
     * Charging power settings. `null` when unsupported or when a read is empty.
     */
    suspend fun readChargingSettings(): ChargingSettings? {
        if (!supportsChargingSettings) return null
        // Any nonzero first byte means true below; an empty read of either characteristic returns
        // null.
        val stayOn = connection.read(GattUuids.STAY_ON_WHILE_CHARGING_CHARACTERISTIC).firstOrNull() ?: return null
        val timerMinutes = connection.read(GattUuids.IDLE_POWER_OFF_CHARACTERISTIC).firstOrNull() ?: return null
        return ChargingSettings(
            stayOnWhileCharging = stayOn.toInt() != 0,
            idlePowerOffMinutes = timerMinutes.toInt().and(0xFF).coerceAtLeast(1),
        )
    }

    /** Write charging power settings. Timer before boolean. */
    suspend fun writeChargingSettings(
        settings: ChargingSettings,
    ): Result<Unit> = runCatching {
        // check throws IllegalStateException, which becomes a failed Result before anything is
        // written.
        check(supportsChargingSettings) { "device does not expose the charging-settings service" }
        // The timer is written first, and a failure here skips the boolean write. toByte keeps
        // only the low 8 bits, so 300 is sent as 44.
        connection.write(GattUuids.IDLE_POWER_OFF_CHARACTERISTIC, byteArrayOf(settings.idlePowerOffMinutes.toByte()))
        connection.write(
            GattUuids.STAY_ON_WHILE_CHARGING_CHARACTERISTIC,
            byteArrayOf(if (settings.stayOnWhileCharging) 1 else 0),
        )
    }

    // -- Test signal / digital input -------------

    /** True when the device exposes the test-signal characteristic. */
    val supportsTestSignal: Boolean
        get() = connection.has(GattUuids.OUTPUT_MODE_CHARACTERISTIC)

    /** True when the device exposes the digital-input characteristic. */
    val supportsDigitalInput: Boolean
        get() = connection.has(GattUuids.STREAM_OPTIONS_CHARACTERISTIC)

    // -- Firmware OTA ----------------------------

    /** Whether the device exposes all three OTA characteristics. */
    val supportsFirmwareUpdate: Boolean
        get() = connection.has(GattUuids.FIRMWARE_UPDATE_CONTROL_CHARACTERISTIC) &&
            connection.has(GattUuids.FIRMWARE_UPDATE_STATUS_CHARACTERISTIC) &&
            connection.has(GattUuids.FIRMWARE_UPDATE_PACKET_CHARACTERISTIC)

    /**
     * Upload `firmware` over BLE. Returns a [Flow] of [OtaProgress];
     * collect to follow along, cancel to abort.
     */
    fun updateFirmware(firmware: ByteArray): Flow<OtaProgress> =
        updateFirmwareFlow(firmware, this)

    private fun updateFirmwareFlow(firmware: ByteArray, session: DeviceSession): Flow<OtaProgress> =
        flow { runFirmwareUpdate(firmware, session) }

    /**
     * Validates the image, update support and Ready state, marks the session Updating, enables
     * the status notifications and hands the transfer to updateFirmwareProgress; the cleanup in
     * finally runs whether the transfer succeeds or fails.
     */
    private suspend fun FlowCollector<OtaProgress>.runFirmwareUpdate(firmware: ByteArray, session: DeviceSession) {
        require(firmware.isNotEmpty()) { "empty firmware image" }
        if (!session.supportsFirmwareUpdate) {
            throw BrainAccessError.OtaNotSupported
        }
        require(session._state.value == DeviceState.Ready) { throw BrainAccessError.NotConnected }
        session._state.value = DeviceState.Updating
        try {
            session.connection.setNotify(GattUuids.FIRMWARE_UPDATE_STATUS_CHARACTERISTIC, true)
            coroutineScope {
                updateFirmwareProgress(this@runFirmwareUpdate, session, firmware)
            }
        } finally {
            // runCatching keeps a failing unsubscribe from hiding the update's own exception.
            runCatching { session.connection.setNotify(GattUuids.FIRMWARE_UPDATE_STATUS_CHARACTERISTIC, false) }
            // The state is left alone if something else, such as a disconnect, already changed it.
            if (session._state.value == DeviceState.Updating) {
                session._state.value = if (session.connection.connected.value) DeviceState.Ready else DeviceState.Disconnected
            }
        }
    }

    private fun watchConnection(): Job = scope.launch {
        // Each connected value, including the first, is passed to shutdownWorkOnLinkLoss with this
        // session.
        connection.connected.collect { connected -> shutdownWorkOnLinkLoss(connected, this@DeviceSession) }
    }

    /**
     * Reacts to connection flags: on false, marks the session Disconnected once and cancels its
     * job, which ends the stream's packet listener and the watchers; true and repeated false do
     * nothing.
     */
    private fun shutdownWorkOnLinkLoss(connected: Boolean, session: DeviceSession) {
        if (!connected && session._state.value != DeviceState.Disconnected) {
            session._state.value = DeviceState.Disconnected
            session.job.cancel()
        }
    }

    private fun watchBattery(): Job = scope.launch {
        // Runs until job is cancelled, feeding each Battery Level notification into updateBattery.
        connection.observe(GattUuids.BATTERY_LEVEL_CHARACTERISTIC).collect { bytes -> updateBattery(bytes) }
    }

    internal fun updateBattery(bytes: ByteArray) {
        // The first byte is read as unsigned, so byte -1 becomes 255.0; an empty value becomes -1.
        val pct = if (bytes.isNotEmpty()) (bytes[0].toInt().and(0xFF)).toFloat() else -1f
        _battery.value = pct
        decodeState.batteryPct = pct
    }

    private fun watchCharging(): Job = scope.launch {
        connection.observe(GattUuids.BATTERY_LEVEL_STATUS_CHARACTERISTIC).collect { bytes -> updateCharging(bytes) }
    }

    /** Decode the Power State characteristic's 16-bit state field (bytes 1..2, little-endian). */
    internal fun updateCharging(value: ByteArray) {
        // Values shorter than 3 bytes are ignored, and the previous flags are kept.
        if (value.size < 3) return
        val powerState = (value[1].toInt() and 0xFF) or ((value[2].toInt() and 0xFF) shl 8)
        // For example, bytes [x, 0x22, 0x00] give powerState 34 (0b100010). Then (34 shr 5) and 3
        // = 1 means charging is true.
        _charging.value = when (powerState shr 5 and 3) {
            1 -> true
            2, 3 -> false
            else -> null
        }
        // With the same value, (34 shr 1) and 3 = 1, so the charger counts as connected.
        _chargerConnected.value = when (powerState shr 1 and 3) {
            0 -> false
            1 -> true
            else -> null
        }
        // With the same value, (34 shr 7) and 3 = 0 falls to else, so batteryLow becomes null.
        _batteryLow.value = when (powerState shr 7 and 3) {
            1 -> false
            2, 3 -> true
            else -> null
        }
    }

    /** Read the Device Information Service strings; missing, unreadable or blank ones are `null`. */
    private suspend fun readDeviceInfo(): DeviceInfo {
        // An absent characteristic or a failed read gives null. Otherwise the bytes are decoded as
        // UTF-8, control characters and spaces are trimmed from both ends, and a blank result
        // becomes null.
        suspend fun dis(uuid: String): String? {
            if (!connection.has(uuid)) return null
            val bytes = runCatching { connection.read(uuid) }.getOrNull() ?: return null
            return String(bytes, Charsets.UTF_8).trim { it <= ' ' }.takeIf { it.isNotEmpty() }
        }
        // The arguments are positional, so this order must match DeviceInfo's constructor
        // parameters.
        return DeviceInfo(
            dis(GattUuids.MANUFACTURER_NAME_CHARACTERISTIC),
            dis(GattUuids.MODEL_NUMBER_CHARACTERISTIC),
            dis(GattUuids.HARDWARE_VERSION_CHARACTERISTIC),
            dis(GattUuids.FIRMWARE_VERSION_CHARACTERISTIC),
            dis(GattUuids.SERIAL_NUMBER_CHARACTERISTIC),
        )
    }

    /** Print one raw packet with the config it was decoded against, as a single capture line. */
    internal fun emitCapture(packet: ByteArray, cfg: DeviceConfig, outputMode: OutputMode, digitalInput: Boolean) {
        // Active flags become 1 or 0, for example "1,1,0"; gains are comma-joined as they are.
        val activeCsv = cfg.active.joinToString(",") { if (it) "1" else "0" }
        val gainCsv = cfg.gain.joinToString(",")
        // Each byte is masked to unsigned and printed as two lowercase hex digits.
        val hex = packet.joinToString("") { String.format("%02x", it.toInt() and 0xFF) }
        val di = if (digitalInput) "di=1;" else ""
        // Writes to standard output as one semicolon-separated line; the di field appears only
        // when digital input is on.
        println(
            "BACAP template=${model.name};hw=${hardware.name};imp=${cfg.impedanceMode.active}" +
                ";srate=${cfg.deviceSrate};active=$activeCsv;gain=$gainCsv;mode=${outputMode.name};${di}pkt=$hex",
        )
    }

    /**
     * The 32-bit little-endian sample counter just before the packet's last byte,
     * skipping a trailing digital-input block (bit bytes plus its count byte).
     * -1 when the packet is too short.
     */
    internal fun wireLastSampleIndex(packet: ByteArray, digitalInput: Boolean): Long {
        var n = packet.size
        if (digitalInput) {
            if (n == 0) return -1L
            // Removes the bit bytes, rounded up, plus the count byte. A last byte of 10 removes
            // (10 + 7) / 8 + 1 = 3 bytes.
            n -= ((packet[n - 1].toInt() and 0xFF) + 7) / 8 + 1
        }
        // Also catches a negative n after the digital-input removal, which happens when the count
        // byte claims more bytes than exist.
        if (n < 5) return -1L
        // For a 20-byte packet with that 3-byte block, n = 17. The counter is read from bytes
        // 12..15, least significant first, and byte 16 is skipped.
        return (packet[n - 5].toLong() and 0xFF) or
            ((packet[n - 4].toLong() and 0xFF) shl 8) or
            ((packet[n - 3].toLong() and 0xFF) shl 16) or
            ((packet[n - 2].toLong() and 0xFF) shl 24)
    }

    companion object {
        /** When set, each received packet is printed as a capture line. */
        var captureRawPackets: Boolean = false

        /**
         * Requested in initialize; the device may grant less.
         */
        const val TARGET_MTU = 512
        /**
         * The default BLE ATT MTU, kept when no negotiation result has been stored.
         */
        const val FALLBACK_MTU = 23
        const val OTA_ACK_TIMEOUT_MS = 10_000L
        const val OTA_INTER_PACKET_DELAY_MS = 10L
        const val OTA_WRITE_TIMEOUT_MS = 20_000L

        internal const val LINK_DROPPED: Byte = -1

        // Stream control payloads.
        val STREAM_START: ByteArray = byteArrayOf(0x01)
        val STREAM_STOP: ByteArray = byteArrayOf(0x00)

        // Stream option byte: digital input on or off.
        internal val STREAM_OPTIONS_DIGITAL_INPUT = byteArrayOf(0x01)
        internal val STREAM_OPTIONS_NONE = byteArrayOf(0x00)

        // First byte on the command-response characteristic when the device
        // rejects a config or fails to start the stream.
        private const val STATUS_CONFIG_REJECTED: Byte = 0x02
        private const val STATUS_START_FAILED: Byte = 0x03

        /**
         * A Double, so the division in sampleIndexAt is done in floating point.
         */
        private const val NANOS_PER_SECOND = 1e9
        /**
         * The half-sample offset used by sampleHostTimeNs and sampleNearest.
         */
        const val SAMPLE_INSTANT_OFFSET = 0.5
        /**
         * Masks sample numbers to the 32-bit range of the wire counter.
         */
        private const val COUNTER_MASK = 0xFFFF_FFFFL
    }
}
