/*
 * Builds an LSL outlet from the session's configuration and hardware, then launches a coroutine
 * that pushes every collected sample into it. The channel list, metadata and sample stream are
 * built from the same output mode and digital-input flag. The outlet is created before launch and
 * is closed only by that coroutine.
 */
package com.pelnenor.brainaccess.lsl

import com.pelnenor.brainaccess.core.DeviceSession
import com.pelnenor.brainaccess.core.lslContractChannels
import com.pelnenor.brainaccess.core.streamMetadata
import com.pelnenor.brainaccess.protocol.OutputMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Streams this device's active channels to an LSL outlet named by
 * [BrainAccessLslOutlet.contractStreamName]. The outlet is closed when the stream ends
 * (or the returned [Job] is cancelled).
 */
fun DeviceSession.streamToLsl(
    scope: CoroutineScope,
    outputMode: OutputMode = OutputMode.NORMAL,
    software: Map<String, String> = emptyMap(),
    digitalInput: Boolean = false,
): Job {
    // The configuration is read once, so later changes do not reach this outlet's header.
    val config = currentConfig()
    // Keeps each channel whose flag at the same index is true, so channels [A, B, C] with flags
    // [true, false, true] give [A, C].
    val active = config.channels.filterIndexed { index, _ -> config.active[index] }
    val channels = active.lslContractChannels(
        hasAccel = hardware.hasAccel,
        hasGyro = hardware.hasGyro,
        includeImpedance = config.impedanceMode.active,
        includeDigitalInput = digitalInput,
    )
    val metadata = streamMetadata(channels = channels, outputMode = outputMode, software = software)
    val outlet = BrainAccessLslOutlet(
        streamName = BrainAccessLslOutlet.contractStreamName(name, model),
        sourceId = name,
        metadata = metadata,
        sampleTimes = ::sampleHostTimeNs,
    )
    return scope.launch {
        try {
            // The sample stream uses the same output mode and digital-input flag as the declared
            // channel list.
            stream(outputMode = outputMode, digitalInput = digitalInput).collect(outlet::push)
        } finally {
            // Runs whether collection ends normally, fails or is cancelled.
            outlet.close()
        }
    }
}
