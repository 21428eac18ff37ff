/*
 * Walks StreamMetadata in a fixed order and emits named child nodes and text values into a
 * HeaderNode tree. Most null fields add nothing. The cap and brainaccess nodes are always created.
 * Coordinates pass through location and toFixed. The order of calls fixes the order of children in
 * the output.
 */
package com.pelnenor.brainaccess.lsl

import com.pelnenor.brainaccess.core.StreamMetadata
import com.pelnenor.brainaccess.protocol.EegPositions
import java.math.BigDecimal

/**
 * Encodes [metadata][StreamMetadata] into an LSL stream description, written against
 * [HeaderNode]; see [LslNode] for the real binding.
 *
 * The tree shape and the exact strings here are what consumers of the header parse,
 * so renaming a node or re-serialising a number changes the output format.
 */
internal fun HeaderNode.encodeHeader(md: StreamMetadata, extraVersions: Map<String, String> = emptyMap()) {
    // Manufacturer and model are written at the top level and again inside acquisition.
    md.manufacturer?.let { value("manufacturer", it) }
    md.model?.let { value("model", it) }

    val acquisition = child("acquisition")
    md.manufacturer?.let { acquisition.value("manufacturer", it) }
    md.model?.let { acquisition.value("model", it) }
    md.modelVariant?.let { acquisition.value("model_variant", it) }
    md.serialNumber?.let { acquisition.value("serial_number", it) }
    md.firmwareVersion?.let { acquisition.value("firmware_version", it) }
    md.hardwareVersion?.let { acquisition.value("hardware_version", it) }
    md.precisionBits?.let { acquisition.value("precision", it.toString()) }

    val channels = child("channels")
    for (ch in md.channels) {
        val c = channels.child("channel")
        c.value("label", ch.label)
        c.value("unit", ch.unit)
        c.value("type", ch.type)
        ch.location?.let { c.location(it.x, it.y, it.z) }
        // The filters are device-wide, so the same filtering subtree is repeated under every
        // channel. Two channels and one filter give two identical filtering nodes.
        md.hardwareFilters?.let { filters ->
            val f = c.child("filtering")
            for ((name, params) in filters) {
                val node = f.child(name)
                for ((key, v) in params) node.value(key, v)
            }
        }
        ch.hardware?.let { hw ->
            val h = c.child("hardware")
            h.value("manufacturer", hw.manufacturer)
            h.value("coupling", hw.coupling)
            h.value("material", hw.material)
            h.value("surface", hw.surface)
        }
    }

    // The synchronization node exists only when canDropSamples is set.
    md.canDropSamples?.let { child("synchronization").value("can_drop_samples", it.toString()) }

    // A null or empty versions map writes no versions node, and then extraVersions is dropped too.
    md.versions?.takeIf { it.isNotEmpty() }?.let { versions ->
        val v = child("versions")
        // Contract is held back and written last. Versions {a, contract} with extras {b} write a,
        // b, contract. An extra key that repeats a device key is written twice.
        versions.forEach { (key, value) -> if (key != "contract") v.value(key, value) }
        extraVersions.forEach { (key, value) -> v.value(key, value) }
        versions["contract"]?.let { v.value("contract", it) }
    }

    md.reference?.let {
        child("reference").apply {
            value("label", it)
            value("subtracted", "No")
            value("common_average", "No")
        }
    }

    // A fiducial is written only when EegPositions resolves the ground label. Otherwise the ground
    // appears only as the brainaccess value below.
    md.ground?.let { ground ->
        EegPositions.find(ground)?.let {
            val fiducial = child("fiducials").child("fiducial")
            fiducial.value("label", "Ground")
            fiducial.location(it.x, it.y, it.z)
        }
    }

    // Created even when all three fields are null, which leaves an empty cap element.
    child("cap").apply {
        md.cap.name?.let { value("name", it) }
        md.cap.manufacturer?.let { value("manufacturer", it) }
        md.cap.labelscheme?.let { value("labelscheme", it) }
    }

    child("brainaccess").apply {
        md.brainaccess?.let { ba ->
            ba.templateName?.let { value("template_name", it) }
            ba.template?.let { value("template", it) }
        }
        md.ground?.let { value("ground", it) }
        md.brainaccess?.let { ba ->
            value("template_json", ba.templateJson.toJson())
            value("bias_channels", ba.biasChannelsJson())
            value("gain", ba.gainJson())
        }
        md.hardwareFiltersJson()?.let { value("hardware_filters", it) }
        md.testSignal?.let { value("test_signal", it.toString()) }
        md.impedanceMode?.let { value("impedance_mode", it.toString()) }
        md.locationSource?.let { value("location_source", it) }
        // Joined with bare commas. An empty list writes no value.
        if (md.notApplicable.isNotEmpty()) value("not_applicable", md.notApplicable.joinToString(","))
    }
}

private fun HeaderNode.location(x: Float, y: Float, z: Float) {
    val location = child("location")
    location.value("X", x.toFixed())
    location.value("Y", y.toFixed())
    location.value("Z", z.toFixed())
}

/**
 * Formats a packed version `MAJOR * 100 + MINOR` as `MAJOR.MINOR`, so `108` is `1.8`
 * and `312` is `3.12`.
 */
internal fun dottedVersion(packed: Int): String = "${packed / 100}.${packed % 100}"

/**
 * Serialises a coordinate through `BigDecimal` so it is written without exponent
 * notation (`1.0E-4` becomes `0.0001`).
 */
private fun Float.toFixed(): String = BigDecimal(toString()).toPlainString()
