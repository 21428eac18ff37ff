package com.pelnenor.brainaccess.core

/**
 * Type-safe wrapper for device identifiers.
 */
@JvmInline
value class DeviceId(val value: String)
