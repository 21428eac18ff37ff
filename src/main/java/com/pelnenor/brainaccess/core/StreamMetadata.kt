/*
 * Renders one EEG stream's metadata as a single JSON object string. toJson drives a
 * JsonObjectWriter over a StringBuilder, using string() for text fields and raw() for values that
 * are already JSON, such as numbers, booleans and nested objects. Each nested object is built by
 * its own writer inside an inner buildString. That object is closed there, and the outer writer
 * then embeds the finished text. hardwareFiltersJson, channelJson and brainaccessJson each return
 * such a finished object string, which toJson places under its key.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.ADC_PRECISION_BITS
import com.pelnenor.brainaccess.protocol.Electrodes
import com.pelnenor.brainaccess.protocol.OutputMode

/**
 * Descriptive metadata for one EEG stream and its channels, serialised by hand into a single
 * JSON object string by [toJson].
 *
 * Nesting is preserved in the JSON form (`versions`/`brainaccess`/`cap`/`channels`); absent
 * optional values are written as JSON null.
 */
data class StreamMetadata(
    val schemaVersion: Int = SCHEMA_VERSION,
    val origin: String = "device",

    // Device / Reference / Ground
    val manufacturer: String?,
    val model: String?,
    val modelVariant: String?,
    val serialNumber: String?,
    val firmwareVersion: String?,
    val hardwareVersion: String?,
    val samplingRate: Double?,
    val reference: String?,
    val ground: String?,
    /** Measured AFE filters as (componentId → parameter → value); built by hand, never with a
     * generic encoder. */
    val hardwareFilters: Map<String, Map<String, String>>?,
    val cap: CapMetadata,
    /** Per-channel label, type, unit, location and hardware, all written out by [toJson]. */
    val channels: List<ChannelMetadata>,
    val locationSource: String?,
    val testSignal: Boolean?,
    val impedanceMode: Boolean?,
    /** Capabilities this device lacks. */
    val notApplicable: List<String> = emptyList(),
    val brainaccess: BrainAccessMetadata?,
    val canDropSamples: Boolean?,
    val precisionBits: Int?,
    val versions: Map<String, String>?,
) {
    companion object {
        /** Schema version written as `schema_version`. */
        const val SCHEMA_VERSION = 1

        /** Version of the metadata contract this type implements. */
        const val CONTRACT_VERSION = "1"
    }

    /** Measured AFE filters as one JSON object string of nested string-valued objects, in map
     * iteration order; null when no filters are set. */
    fun hardwareFiltersJson(): String? = hardwareFilters?.let { filters ->
        buildString {
            // One outer writer maps each component id to a nested object of its string parameters.
            // For example, {"adc" → {"gain" → "24"}} yields an object whose "adc" key holds an
            // object with key "gain" and value "24".
            val w = JsonObjectWriter(this)
            for ((componentId, parameters) in filters) {
                // The inner object is built and closed first, then handed to raw() so it is
                // embedded as JSON rather than quoted as a string.
                w.raw(componentId, buildString {
                    val inner = JsonObjectWriter(this)
                    for ((key, value) in parameters) inner.string(key, value)
                    inner.close()
                })
            }
            w.close()
        }
    }

    /**
     * Keys appear in the order of the calls below, so moving a call changes the output order.
     */
    fun toJson(): String = buildString {
        val w = JsonObjectWriter(this)
        // The version is passed through raw() so it is written as a bare number, not a quoted
        // string.
        w.raw("schema_version", schemaVersion.toString())
        w.string("origin", origin)
        w.string("manufacturer", manufacturer)
        w.string("model", model)
        w.string("model_variant", modelVariant)
        w.string("serial_number", serialNumber)
        w.string("firmware_version", firmwareVersion)
        w.string("hardware_version", hardwareVersion)
        // A null rate passes null to raw(); otherwise jsonDecimal supplies the numeric text.
        w.raw("sampling_rate", samplingRate?.let { jsonDecimal(it) })
        w.string("reference", reference)
        w.string("ground", ground)
        w.raw("hardware_filters", hardwareFiltersJson())
        // cap is kept as a nested object rather than flattened to cap_* keys.
        w.raw("cap", buildString {
            val c = JsonObjectWriter(this)
            c.string("manufacturer", cap.manufacturer)
            c.string("name", cap.name)
            c.string("labelscheme", cap.labelscheme)
            c.close()
        })
        // jsonList renders every channel with channelJson and joins the results into one JSON
        // array.
        w.raw("channels", jsonList(channels) { channelJson(it) })
        w.string("location_source", locationSource)
        // Boolean toString gives exactly true or false, which are valid JSON literals; a null
        // Boolean passes null.
        w.raw("test_signal", testSignal?.toString())
        w.raw("impedance_mode", impedanceMode?.toString())
        w.raw("not_applicable", jsonStrings(notApplicable))
        // brainaccess block, preserved as a nested group.
        w.raw("brainaccess", brainaccess?.let { brainaccessJson(it) })
        w.raw("can_drop_samples", canDropSamples?.toString())
        w.raw("precision_bits", precisionBits?.toString())
        w.raw("versions", versions?.let { versionMap ->
            buildString {
                val v = JsonObjectWriter(this)
                for ((key, value) in versionMap) v.string(key, value)
                v.close()
            }
        })
        // lsl block: the key is always present, with a null value.
        w.raw("lsl", null)
        // Closing must come last, after every key has been written.
        w.close()
    }

    /**
     * Each channel becomes one object; location and hardware are nested objects, or null when the
     * channel lacks them.
     */
    private fun channelJson(c: ChannelMetadata): String = buildString {
        val w = JsonObjectWriter(this)
        w.string("label", c.label)
        w.string("type", c.type)
        w.string("unit", c.unit)
        w.raw("location", c.location?.let { loc ->
            buildString {
                val l = JsonObjectWriter(this)
                // All three coordinates are written once a location exists, each through
                // jsonDecimal.
                l.raw("x", jsonDecimal(loc.x))
                l.raw("y", jsonDecimal(loc.y))
                l.raw("z", jsonDecimal(loc.z))
                l.close()
            }
        })
        w.raw("hardware", c.hardware?.let { hw ->
            buildString {
                val h = JsonObjectWriter(this)
                h.string("manufacturer", hw.manufacturer)
                h.string("coupling", hw.coupling)
                h.string("material", hw.material)
                h.string("surface", hw.surface)
                h.close()
            }
        })
        w.close()
    }

    /**
     * Produces the nested brainaccess object. Its last three values come from helper methods that
     * already return JSON text, so they go through raw().
     */
    private fun brainaccessJson(b: BrainAccessMetadata): String = buildString {
        val w = JsonObjectWriter(this)
        w.string("template_name", b.templateName)
        w.string("template", b.template)
        // template_json: the complete template, carried alongside the measured filters/cap block.
        w.raw("template_json", b.templateJson.toJson())
        w.raw("bias_channels", b.biasChannelsJson())
        w.raw("gain", b.gainJson())
        w.close()
    }

}

/**
 * The metadata of a stream of this session's [channels] with its current config, hardware and
 * device info, for [outputMode]; [software] adds the caller's software versions.
 */
public fun DeviceSession.streamMetadata(
    channels: List<ChannelMetadata>,
    outputMode: OutputMode,
    software: Map<String, String>,
): StreamMetadata {
    val config = currentConfig()
    val device = info.value
    val testSignal = outputMode == OutputMode.TEST_SIGNAL
    val template = MontageTemplate(
        device = name,
        template = model.template,
        templateName = model.capName,
        channels = config.channels,
        active = config.active,
        pin = config.channels.indices.toList(),
        bias = config.bias,
        gain = config.gain,
        reference = model.reference,
        ground = model.ground,
        capManufacturer = Electrodes.CAP_MANUFACTURER,
        capModel = model.capName,
        electrodeCoupling = Electrodes.COUPLING,
        electrodeMaterial = Electrodes.MATERIAL,
        electrodePadChannels = config.channels.filter { it in Electrodes.PAD_CHANNELS },
        srate = config.deviceSrate,
        impedanceMode = config.impedanceMode.active,
        testSignal = testSignal,
    )
    return StreamMetadata(
        manufacturer = device?.manufacturer,
        model = model.template,
        modelVariant = hardware.name,
        serialNumber = device?.serialNumber,
        firmwareVersion = device?.firmwareVersion,
        hardwareVersion = device?.hardwareVersion,
        samplingRate = config.deviceSrate.toDouble(),
        reference = model.reference,
        ground = model.ground,
        hardwareFilters = null,
        cap = CapMetadata(Electrodes.CAP_MANUFACTURER, model.capName, Electrodes.LABEL_SCHEME),
        channels = channels,
        locationSource = Electrodes.LOCATION_SOURCE,
        testSignal = testSignal,
        impedanceMode = config.impedanceMode.active,
        brainaccess = BrainAccessMetadata(
            templateName = model.capName,
            template = model.template,
            templateJson = template,
            biasChannels = config.channels.filterIndexed { i, _ -> config.bias[i] },
            gain = config.gain,
        ),
        canDropSamples = true,
        precisionBits = ADC_PRECISION_BITS,
        versions = linkedMapOf("brainaccess" to BrainAccessKit.VERSION) + software +
            ("contract" to StreamMetadata.CONTRACT_VERSION),
    )
}
