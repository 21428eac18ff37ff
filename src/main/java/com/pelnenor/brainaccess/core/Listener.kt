/*
 * Feeds the connection's notifications into a channel, timestamping each payload when it arrives.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.GattUuids
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Runs [listen] for the stream's packet channel until the stream or the session ends. */
internal suspend fun packetListener(session: DeviceSession, packets: Channel<ReceivedPacket>) {
    // Listens as work of the session: a link loss or a disconnect cancels the session's job, which
    // ends this listener without an error and so ends the stream.
    val work = session.scope.launch(start = CoroutineStart.UNDISPATCHED) { session.listen(packets) }
    try {
        work.join()
    } finally {
        work.cancel()
    }
}

/**
 * Subscribes to the stream characteristic and forwards each inbound notification to [packets]
 * as a [ReceivedPacket] stamped with a host-monotonic time. Returns when the notification flow
 * completes.
 */
internal suspend fun DeviceSession.listen(packets: Channel<ReceivedPacket>) {
    // send suspends when the channel has no room, which holds back later notifications.
    connection.observe(GattUuids.STREAM_DATA_CHARACTERISTIC).collect { bytes ->
        packets.send(ReceivedPacket(bytes, hostClockNs()))
    }
}
