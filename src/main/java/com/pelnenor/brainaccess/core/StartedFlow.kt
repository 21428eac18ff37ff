/*
 * Runs the live-stream flow body as a flow-builder block. It snapshots the active channel subset
 * and a fresh decode state, writes the encoded config and suspends until it is accepted, then
 * optionally writes the output mode. After that it hands every piece to runStartedStream inside one
 * coroutine scope. The config write always comes before the mode write and reception.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.DecodeState
import com.pelnenor.brainaccess.protocol.DeviceConfig
import com.pelnenor.brainaccess.protocol.DeviceHardware
import com.pelnenor.brainaccess.protocol.GattUuids
import com.pelnenor.brainaccess.protocol.OutputMode
import com.pelnenor.brainaccess.protocol.PacketCodec
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Body of the live-stream flow: write the config and wait for the device to
 * accept it, optionally write the output mode, then run reception inside a
 * `coroutineScope { }`.
 */
internal class StartedFlow(
    private val cfg: DeviceConfig,
    private val session: DeviceSession,
    private val modeWritable: Boolean,
    private val outputMode: OutputMode,
    private val digitalInput: Boolean,
) {
    suspend operator fun invoke(collector: FlowCollector<EegChunk>) {
        // Active channel/address subset — computed once, before any suspend.
        val active = cfg.channels.filterIndexed { i, _ -> cfg.active[i] }
        // Indices of the true entries in cfg.active, in the same order as active; for example,
        // [true, false, true] gives [0, 2].
        val activeIdx = cfg.active.indices.filter { cfg.active[it] }
        val hw: DeviceHardware = session.hardware
        // Seeds the decode state's lastBattery from the session's current battery value.
        val startBattery = session._battery.value
        val decode = DecodeState(
            batteryPct = startBattery,
            anchorOnNextPacket = true,
        )
        // Stored on the session before any write, replacing whatever decode state an earlier run
        // left there.
        session.decodeState = decode

        // Write the CONFIG and wait until the device has accepted it.
        session.connection.write(GattUuids.CHANNELS_CONFIG_CHARACTERISTIC, PacketCodec.encodeConfig(cfg))
        // If this throws, neither the mode write nor reception runs.
        session.requireConfigAccepted()

        // Optional output mode, written straight after the CONFIG.
        if (modeWritable) {
            // A single byte taken from outputMode.code.
            session.connection.write(GattUuids.OUTPUT_MODE_CHARACTERISTIC, byteArrayOf(outputMode.code))
        }

        // Reception runs in a scoped coroutineScope so it tears down as one unit.
        coroutineScope {
            // runStartedStream gets the same decode instance that is stored on the session, so both
            // share one mutable decode state.
            runStartedStream(
                cfg = cfg,
                session = session,
                digitalInput = digitalInput,
                outputMode = outputMode,
                decode = decode,
                hardware = hw,
                active = active,
                collector = collector,
                activeIdx = activeIdx,
            )
        }
    }
}
