/*
 * Builds one JSON object in the caller's StringBuilder: the constructor opens it, each field adds
 * a key, and close ends it.
 */
package com.pelnenor.brainaccess.core

/**
 * Hand-rolled JSON object assembly: writes `{`, comma-separated quoted keys with their values,
 * and `}` on [close].
 */
internal class JsonObjectWriter(private val out: StringBuilder) {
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

/** This string as a JSON string literal, quoted and escaped. */
internal fun String.jsonQuote(): String = buildString {
    append('"')
    for (c in this@jsonQuote) {
        when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append(String.format("\\u%04x", c.code))
            else -> append(c)
        }
    }
    append('"')
}

/** A JSON array whose elements are the JSON texts that [render] gives for [items]. */
internal fun <T> jsonList(items: List<T>, render: (T) -> String): String =
    items.joinToString(",", "[", "]") { render(it) }

/** A JSON array of quoted [items]. */
internal fun jsonStrings(items: List<String>): String = jsonList(items) { it.jsonQuote() }

/** A JSON number written without exponent; `null` for a value JSON cannot hold (NaN, infinity). */
internal fun jsonDecimal(value: Number): String =
    if (value.toDouble().isFinite()) java.math.BigDecimal(value.toString()).toPlainString() else "null"
