/*
 * Feeds the connection's notifications into a channel, timestamping each payload when it arrives.
 */
package com.pelnenor.brainaccess.core

import kotlinx.coroutines.channels.Channel

/**
 * Subscribes to the stream characteristic and forwards each inbound notification to [packets]
 * as a [ReceivedPacket] stamped with a host-monotonic time. Returns when the notification flow
 * completes.
 */
internal suspend fun DeviceSession.listen(packets: Channel<ReceivedPacket>) {
    // send suspends when the channel has no room, which holds back later notifications.
    connection.observe("A12F7C4B-9E8D-6A53-1E0F-C274815B36D7").collect { bytes ->
        packets.send(ReceivedPacket(bytes, hostClockNs()))
    }
}
