package com.pelnenor.brainaccess.core

/**
 * Monotonic host-clock sampler backed by `System.nanoTime()`.
 */
internal val hostClockNs: () -> Long = System::nanoTime
