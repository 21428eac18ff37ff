/*
 * Lifecycle states of a device session; Error carries the failure, and every other state is a
 * singleton.
 */
package com.pelnenor.brainaccess.core

sealed interface DeviceState {
    data object Discovering : DeviceState
    data object Connecting : DeviceState
    data object Ready : DeviceState
    data object Streaming : DeviceState
    data object Updating : DeviceState
    data object Disconnected : DeviceState
    data class Error(val cause: Throwable) : DeviceState
}
