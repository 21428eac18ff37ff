package com.pelnenor.brainaccess.core

/** Device metadata. */
public data class BrainAccessMetadata(
    /** Template display name. */
    public val templateName: String,
    /** Template identifier. */
    public val template: String,
    /** Layout parsed from [template]. */
    public val templateJson: MontageTemplate,
    /** Hardware bias-channel labels. */
    public val biasChannels: List<String>,
    /** PGA gain indices, in channel order. */
    public val gain: List<Int>,
) {
    /** `biasChannels` as JSON. */
    public fun biasChannelsJson(): String = jsonStrings(biasChannels)

    /** `gain` as a JSON list of numbers. */
    public fun gainJson(): String = jsonList(gain) { it.toString() }
}
