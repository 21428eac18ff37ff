/*
 * MontageTemplate holds one montage as an immutable value and turns it into a JSON object. toJson
 * creates a StringBuilder, passes it to writeTo, and returns the text. writeTo sends every field
 * to a JsonObjectWriter under a fixed snake_case key, in declaration order, and then closes the
 * writer.
 */
package com.pelnenor.brainaccess.core

/**
 * Every channel-level montage field in one value.
 */
public data class MontageTemplate(
    val device: String,
    val template: String,
    val templateName: String,
    val channels: List<String>,
    val active: List<Boolean>,
    val pin: List<Int>,
    val bias: List<Boolean>,
    val gain: List<Int>,
    val reference: String,
    val ground: String,
    val capManufacturer: String,
    val capModel: String,
    val electrodeCoupling: String,
    val electrodeMaterial: String,
    val electrodePadChannels: List<String>,
    val srate: Int,
    val impedanceMode: Boolean,
    val testSignal: Boolean,
) {
    /** Serialize to JSON. */
    public fun toJson(): String = buildString { writeTo(this) }

    /**
     * The caller owns the builder, so the object is appended to any text already in it. The order
     * of the calls below sets the order of the keys in the output.
     */
    internal fun writeTo(out: StringBuilder) {
        val w = JsonObjectWriter(out)
        w.string("device", device)
        w.string("template", template)
        w.string("template_name", templateName)
        w.raw("channels", jsonStrings(channels))
        // Each element is rendered with toString, so a gain list of [8, 12] yields the elements 8
        // and 12, and booleans yield true or false.
        w.raw("active", jsonList(active) { it.toString() })
        w.raw("pin", jsonList(pin) { it.toString() })
        w.raw("bias", jsonList(bias) { it.toString() })
        w.raw("gain", jsonList(gain) { it.toString() })
        w.string("reference", reference)
        w.string("ground", ground)
        w.string("cap_manufacturer", capManufacturer)
        w.string("cap_model", capModel)
        w.string("electrode_coupling", electrodeCoupling)
        w.string("electrode_material", electrodeMaterial)
        w.raw("electrode_pad_channels", jsonStrings(electrodePadChannels))
        // Numbers and flags go through raw rather than string, so srate 250 is written as 250 and
        // not as "250".
        w.raw("srate", srate.toString())
        w.raw("impedance_mode", impedanceMode.toString())
        w.raw("test_signal", testSignal.toString())
        w.close()
    }
}
