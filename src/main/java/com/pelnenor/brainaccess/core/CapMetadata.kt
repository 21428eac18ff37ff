package com.pelnenor.brainaccess.core

/** Optional cap metadata; every field may be null. */
public data class CapMetadata(
    public val manufacturer: String?,
    public val name: String?,
    public val labelscheme: String?,
)
