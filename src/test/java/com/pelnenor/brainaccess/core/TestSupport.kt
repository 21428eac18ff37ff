/*
 * Shared test helpers: a session connected through BrainAccessClient to a simulated headset, and
 * a way to feed that headset's stream once the session streams.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.headset.SimulatedHeadset
import com.pelnenor.brainaccess.headset.SimulatedTransport
import kotlinx.coroutines.flow.first

/** A client over [headset] and its session, connected and Ready. */
internal suspend fun connect(
    headset: SimulatedHeadset = SimulatedHeadset(),
    store: ConfigStore = InMemoryConfigStore(),
): Pair<BrainAccessClient, DeviceSession> {
    val client = BrainAccessClient(SimulatedTransport(headset), store)
    return client to client.connect(client.scan().first()).getOrThrow()
}

/** Waits until [session] streams, then sends each of [packets] as one packet of frames. */
internal suspend fun SimulatedHeadset.sendWhenStreaming(session: DeviceSession, vararg packets: List<IntArray>) {
    session.state.first { it == DeviceState.Streaming }
    for (frames in packets) sendSamples(frames)
}
