/*
 * Separates header building from LSL, and each child call returns the node that later values go
 * under.
 */
package com.pelnenor.brainaccess.lsl

/**
 * A write-only tree node for describing a stream's metadata header: "append a child,
 * append a text value". [encodeHeader] is written against this interface instead of
 * against LSL directly.
 */
internal interface HeaderNode {
    fun child(name: String): HeaderNode
    fun value(name: String, text: String)
}
