package com.pelnenor.brainaccess.protocol

/** ADC sample precision in bits. */
const val ADC_PRECISION_BITS: Int = 24
