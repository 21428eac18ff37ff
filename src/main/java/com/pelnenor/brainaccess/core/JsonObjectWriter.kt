/*
 * Builds one JSON object in the caller's StringBuilder: the constructor opens it, each field adds
 * a key, and close ends it.
 */
package com.pelnenor.brainaccess.core

/**
 * Hand-rolled JSON object assembly: writes `{`, comma-separated quoted keys with their values,
 * and `}` on [close].
 */
private class JsonObjectWriter(private val out: StringBuilder) {
    private var first = true

    init {
        out.append('{')
    }

    private fun key(name: String) {
        if (!first) out.append(',')
        first = false
        out.append(name.jsonQuote()).append(':')
    }

    fun string(name: String, value: String?) {
        key(name)
        out.append(if (value == null) "null" else value.jsonQuote())
    }

    fun raw(name: String, json: String?) {
        key(name)
        // Appends the text verbatim, so the caller must pass valid JSON.
        out.append(json ?: "null")
    }

    fun close() {
        // Must be called after the last field, or the object is left unterminated.
        out.append('}')
    }
}
