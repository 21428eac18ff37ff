/*
 * Backs HeaderNode with LSL's XML description, where each child wraps the element that was just
 * appended.
 */
package com.pelnenor.brainaccess.lsl

import edu.ucsd.sccn.LSL

/** The real node, backed by an LSL XML element. */
internal class LslNode(private val element: LSL.XMLElement) : HeaderNode {
    override fun child(name: String): HeaderNode = LslNode(element.append_child(name))
    override fun value(name: String, text: String) {
        element.append_child_value(name, text)
    }
}
