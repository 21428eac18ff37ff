/*
 * Exposes the library version as a compile-time string constant.
 */
package com.pelnenor.brainaccess.core

/** Library version. */
public object BrainAccessKit {
    public const val VERSION: String = "2.3.1"
}
