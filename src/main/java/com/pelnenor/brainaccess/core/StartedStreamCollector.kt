/*
 * Runs one device stream from the start command to teardown. A listener coroutine pushes received
 * packets into a channel, and the main loop decodes each packet, updates the session's counters,
 * contact state and clock mark, and emits a chunk. The session must move from Ready to Streaming
 * before the clock is published and time sync begins. The finally block reverses these steps
 * however the loop ends.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.DecodeState
import com.pelnenor.brainaccess.protocol.DeviceConfig
import com.pelnenor.brainaccess.protocol.DeviceHardware
import com.pelnenor.brainaccess.protocol.EegFrame
import com.pelnenor.brainaccess.protocol.GattUuids
import com.pelnenor.brainaccess.protocol.OutputMode
import com.pelnenor.brainaccess.protocol.PacketCodec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs a started stream. The digital-input channel is enabled (if requested) before
 * the stream start command. Received packets are decoded and emitted as chunks until
 * the packet channel closes. Afterwards the time-sync loop is stopped in a
 * [NonCancellable] [withContext], the time sync is ended, the published clock is
 * cleared and the packet listener is cancelled.
 *
 * @param cfg        the device configuration: deviceSrate drives the clock and the chunks,
 *                   impedanceMode the clock's active flag
 * @param session    the session whose connection, counters, clock publication and time sync are used
 * @param digitalInput whether the input-data channel is enabled before the stream start
 * @param outputMode passed on to the raw packet capture
 * @param decode     the decoder state (counter-jump / stale counters)
 * @param hw         the hardware table the packet decoder and the chunks use
 * @param active / activeIdx names and indices of the active channels
 * @param collector  the flow collector the chunks are emitted to
 */
private class StartedStreamCollector(
    private val cfg: DeviceConfig,
    private val session: DeviceSession,
    private val digitalInput: Boolean,
    private val outputMode: OutputMode,
    private val decode: DecodeState,
    private val hw: DeviceHardware,
    private val active: List<String>,
    private val collector: FlowCollector<EegChunk>,
    private val activeIdx: List<Int>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Unlimited capacity lets the listener hand off packets without suspending, even while the
        // loop below is busy decoding or waiting on the collector.
        val packets = Channel<ReceivedPacket>(capacity = Channel.UNLIMITED)
        // UNDISPATCHED starts the listener in the current thread right away, ahead of the start
        // command. When the listener completes for any reason, the channel is closed with its
        // cause, which ends the packet loop and rethrows that cause if it is non-null.
        val listener = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            packetListener(session, packets)
        }.also { it.invokeOnCompletion { packets.close(it) } }
        // The anchor at sample 0 and the current host time is provisional; it is replaced once the
        // stream is confirmed started.
        val clock = StreamClock(
            srate = cfg.deviceSrate,
            impedance = cfg.impedanceMode.active,
            mark = PacketMark(nextSample = 0, hostNs = session.hostClockNs()),
        )
        // Stays null when the has() check fails, and the finally block then skips endStream.
        var timeSyncJob: Job? = null
        try {
            // Digital input: enabled before the stream start command.
            if (digitalInput) session.connection.write(GattUuids.STREAM_OPTIONS_CHARACTERISTIC, DeviceSession.STREAM_OPTIONS_DIGITAL_INPUT)
            try {
                session.connection.write(GattUuids.STREAM_CONTROL_CHARACTERISTIC, DeviceSession.STREAM_START)
            } catch (t: Throwable) {
                // The start command failed: try to turn an enabled digital-input
                // channel off again; a failure there is ignored and the original
                // error is rethrown.
                if (digitalInput) runCatching { withContext(NonCancellable) { stopDigitalInput(session) } }
                throw t
            }
            session.requireStreamStarted()
            // The state only becomes Streaming if it is still Ready. Any other state aborts with
            // Disconnected, and the finally block still runs.
            if (!session._state.compareAndSet(DeviceState.Ready, DeviceState.Streaming)) {
                throw BrainAccessError.Disconnected("the link dropped as the stream started")
            }
            // The clock mark is reset once the stream has started.
            clock.mark = PacketMark(nextSample = 0, hostNs = session.hostClockNs())
            // Published only after the switch to Streaming. The finally block clears it only while
            // it is still this clock instance.
            session.runningStream = clock
            // Time sync is started only after the stream is confirmed started.
            if (session.connection.has(GattUuids.TIME_SYNC_CHARACTERISTIC)) {
                session.timeSync.beginStream(cfg.deviceSrate.toDouble())
                timeSyncJob = scope.launch { timeSyncLoop(session) }
            }
            // Each element yields the raw bytes and the host time of reception. The loop runs
            // until the channel is closed.
            for ((raw, receivedHostNs) in packets) {
                if (DeviceSession.captureRawPackets) {
                    session.emitCapture(raw, cfg, outputMode, digitalInput)
                }
                val frames = ArrayList<EegFrame>()
                var contactBits: BooleanArray? = null
                // These counters are snapshotted before decoding so that any change afterwards can
                // be attributed to this packet alone.
                val jumpsBefore = decode.counterJumps
                val staleBefore = decode.stalePackets
                val decoded = PacketCodec.decode(
                    raw, cfg, decode, { contactBits = it }, hw, digitalInput, { frames.add(it) })
                if (!decoded) {
                    session._undecodablePackets.value += 1
                }
                // A negative value means no usable wire counter, and the clock mark is then left
                // unchanged.
                val lastIndex = session.wireLastSampleIndex(raw, digitalInput)
                val stale = decode.stalePackets != staleBefore
                // The wire counter advances the clock only when the packet decoded
                // and is not stale.
                if (decoded && !stale && lastIndex >= 0L) {
                    // The next sample index is masked to 32 bits, so it wraps: lastIndex
                    // 0xFFFFFFFF gives sampleIndex 0.
                    clock.mark = PacketMark(nextSample = (lastIndex + 1) and 0xFFFFFFFFL, hostNs = receivedHostNs)
                }
                if (decode.counterJumps != jumpsBefore) {
                    // The whole difference is added, because a single packet may register more
                    // than one jump.
                    session._sampleCounterJumps.value += decode.counterJumps - jumpsBefore
                }
                if (stale) session._stalePackets.value += 1
                // Dummy frames count as missed samples.
                val missed = frames.count { it.isDummy }
                // If a packet yields 3 dummy frames out of 10, missed samples grows by 3, and all
                // 10 frames are still emitted.
                if (missed > 0) session._missedSamples.value += missed
                // Emit only when the packet produced frames.
                if (frames.isNotEmpty()) {
                    // Contact bit activeIdx[zi] maps onto active channel zi; indices
                    // outside the bitmask, or no bitmask at all, read as no contact.
                    val contact = contactBits?.let { bits -> BooleanArray(activeIdx.size) { zi -> activeIdx[zi].let { i -> i in bits.indices && bits[i] } } }
                        ?: BooleanArray(active.size)
                    // The contact state is published before the chunk is emitted. Without a
                    // bitmask, it is all false, sized to the active channel list.
                    session._contact.value = contact
                    // emit suspends until the collector accepts the chunk; meanwhile new packets
                    // keep queuing in the channel.
                    collector.emit(
                        EegChunk.of(
                            deviceId = session.id, channels = active, srate = cfg.deviceSrate,
                            hardware = hw, frames = frames,
                            hostTimeNs = receivedHostNs, contact = contact,
                            wireLastSampleIndex = lastIndex, packetBytes = raw.size,
                            digitalInput = digitalInput,
                        ),
                    )
                }
            }
        } finally {
            // The time-sync loop is stopped without being cancelled itself.
            withContext(NonCancellable) {
                // Also called when no loop was started, with a null job.
                stopTimeSyncLoop(timeSyncJob)
            }
            // endStream is paired with beginStream only when time sync was actually started.
            if (timeSyncJob != null) session.timeSync.endStream()
            // Only clear the published clock if it is still this stream's.
            if (session.runningStream === clock) session.runningStream = null
            // The listener is cancelled last. Its completion closes the packet channel through the
            // handler registered above.
            listener.cancel()
        }
    }
}

/** Runs reception for one started stream in this scope; see [StartedStreamCollector]. */
internal suspend fun CoroutineScope.runStartedStream(
    cfg: DeviceConfig,
    session: DeviceSession,
    digitalInput: Boolean,
    outputMode: OutputMode,
    decode: DecodeState,
    hardware: DeviceHardware,
    active: List<String>,
    collector: FlowCollector<EegChunk>,
    activeIdx: List<Int>,
) = StartedStreamCollector(cfg, session, digitalInput, outputMode, decode, hardware, active, collector, activeIdx)(this)
