/*
 * Turns each EegChunk into rows of doubles and pushes them to one liblsl outlet. The constructor
 * checks that the metadata channel list matches the contract layout and builds a ColumnPacker of
 * the same width. It writes the header into the stream description and only then opens the outlet.
 * push packs a chunk into a reused buffer and hands it either straight to liblsl or to a
 * ChunkStamper that stamps from the device clock. close shuts the outlet once, and after that push
 * does nothing.
 */
package com.pelnenor.brainaccess.lsl

import android.util.Log
import com.pelnenor.brainaccess.core.EegChunk
import com.pelnenor.brainaccess.core.StreamMetadata
import com.pelnenor.brainaccess.core.lslContractChannels
import com.pelnenor.brainaccess.protocol.ChannelType
import com.pelnenor.brainaccess.protocol.ChannelUnit
import com.pelnenor.brainaccess.protocol.DeviceModel
import edu.ucsd.sccn.LSL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Publishes a BrainAccess [EegChunk] stream as an LSL outlet, laid out by [ColumnPacker].
 * The stream header carries the stream metadata plus the dotted liblsl and protocol versions.
 *
 * Timestamps: with [sampleTimes] supplied every sample is stamped from the device clock
 * inside a [ChunkStamper]; chunks it cannot stamp are pushed without timestamps. Without
 * it, liblsl stamps every chunk itself.
 */
class BrainAccessLslOutlet(
    streamName: String,
    sourceId: String,
    metadata: StreamMetadata,
    sampleTimes: ((Long) -> Long?)? = null,
) {
    private val outlet: LSL.StreamOutlet
    private val eegColumns: Int
    private val packer: ColumnPacker
    private val closed = AtomicBoolean(false)

    /**
     * Built only when sampleTimes is given. Its release callback reads outlet only when it runs,
     * which happens from push after the init block has assigned outlet. A null timestamp array
     * lets liblsl stamp the chunk.
     */
    private val stamper: ChunkStamper? = sampleTimes?.let {
        ChunkStamper(
            sampleTimes = it,
            nowNs = System::nanoTime,
            release = { data, timestamps ->
                if (timestamps == null) outlet.push_chunk(data) else outlet.push_chunk(data, timestamps)
            },
            log = { message -> Log.w(TAG, message) },
        )
    }

    /**
     * @param streamName declared LSL stream name; for the calibration timing probe use
     *   [contractStreamName].
     * @param sourceId LSL source id.
     * @param metadata declared stream metadata; its EEG channel count sets the column contract
     *   and it must carry a sampling rate.
     * @param sampleTimes maps a packet counter to a device-clock time in nanoseconds; `null`
     *   lets liblsl stamp the chunks.
     */
    init {
        val cs = metadata.channels
        // The EEG labels are the channels before the first CONTACT entry, and the impedance form
        // is detected from the first channel's unit alone.
        val eegLabels = cs.takeWhile { it.type != ChannelType.CONTACT }.map { it.label }
        val hasAccel = cs.any { it.type == ChannelType.ACCEL }
        val hasGyro = cs.any { it.type == ChannelType.GYRO }
        val hasDigital = cs.any { it.type == ChannelType.TRIG }
        val impedance = cs.firstOrNull()?.unit == ChannelUnit.KILOHMS
        require(eegLabels.isNotEmpty()) { "LSL outlet needs at least one EEG channel" }
        // The channel list must match the contract layout, which ColumnPacker follows too.
        require(cs == eegLabels.lslContractChannels(hasAccel, hasGyro, impedance, hasDigital)) {
            "metadata channels must equal lslContractChannels(...) for their own shape " +
                "(EEG labels $eegLabels, accel=$hasAccel, gyro=$hasGyro, impedance=$impedance, " +
                "digital=$hasDigital)"
        }
        val rate = requireNotNull(metadata.samplingRate) { "metadata has no sampling rate" }

        eegColumns = eegLabels.size
        packer = ColumnPacker(eegColumns, hasAccel, hasGyro, hasDigital)
        // Guards against the packer's computed width drifting from the declared channel count,
        // since liblsl is told cs.size channels below.
        check(packer.channelCount == cs.size) { "column layout out of sync with the channel list" }

        val info = LSL.StreamInfo(
            streamName,
            "EEG",
            cs.size,
            rate,
            2, // double64 channel format
            sourceId,
        )
        // The liblsl and protocol versions go into the header next to the stream metadata.
        val runtime = linkedMapOf(
            "liblsl" to dottedVersion(LSL.library_version()),
            "lsl_protocol" to dottedVersion(LSL.protocol_version()),
        )
        // The header goes into the description before the outlet is created, so the outlet is
        // built from an info that already carries it.
        LslNode(info.desc()).encodeHeader(metadata, runtime)
        outlet = LSL.StreamOutlet(info)
    }

    /**
     * Forwards [chunk] to the outlet (no-op once [close]d, empty chunks allowed). Its EEG
     * column count must match the one the outlet was constructed with. Must be called from a
     * single thread only (the reused double buffer).
     */
    fun push(chunk: EegChunk) {
        if (closed.get()) return
        val samples = chunk.sampleCount
        // An empty chunk returns before the channel check, so its channel count is never
        // validated.
        if (samples == 0) return
        require(chunk.channels.size == eegColumns) {
            "chunk has ${chunk.channels.size} channels, outlet was built for $eegColumns"
        }
        // Rows are interleaved: for 4 samples and a 25-column layout the buffer holds 100 doubles,
        // with sample 0's columns first.
        val needed = samples * packer.channelCount
        // The packing buffer is reused while the chunk size stays the same.
        if (buffer.size != needed) buffer = DoubleArray(needed)
        packer.pack(chunk, buffer)
        if (stamper == null) {
            outlet.push_chunk(buffer)
        } else {
            // The stamper gets the chunk's last wire sample index and its host arrival time. It
            // copies the buffer before holding it, so the next push can overwrite buffer.
            stamper.submit(buffer, samples, chunk.wireLastSampleIndex, chunk.hostTimeNs)
        }
    }

    fun close() {
        // compareAndSet lets only the first call close the outlet, so later or concurrent calls do
        // nothing; push checks the same flag.
        if (closed.compareAndSet(false, true)) outlet.close()
    }

    /**
     * Starts empty and is reallocated by push whenever the sample count changes.
     */
    private var buffer = DoubleArray(0)

    companion object {
        private const val TAG = "BrainAccessLsl"

        /**
         * The calibration timing probe's stream name:
         * `<source id>_<model template>_BrainAccess`.
         */
        fun contractStreamName(sourceId: String, model: DeviceModel): String =
            "${sourceId}_${model.template}_BrainAccess"
    }
}
