package com.pelnenor.brainaccess.protocol

/** Electrode position for a named channel. */
data class Electrode(val channel: String, val x: Float, val y: Float, val z: Float)
