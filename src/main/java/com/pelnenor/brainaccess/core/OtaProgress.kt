/*
 * Models firmware-update stages as a sealed set of states that a `when` can cover exhaustively;
 * only the transfer stage carries byte counts.
 */
package com.pelnenor.brainaccess.core

/** Firmware-update progress. */
sealed interface OtaProgress {

    /** The update is being requested. */
    data object Requesting : OtaProgress

    /** Streaming the image; [sentBytes] grows to [totalBytes]. */
    data class Transferring(val sentBytes: Int, val totalBytes: Int) : OtaProgress {
        /**
         * A zero total yields 0 instead of the NaN that 0/0 would give; 512 of 2048 bytes gives
         * 0.25.
         */
        val fraction: Float get() = if (totalBytes == 0) 0f else sentBytes.toFloat() / totalBytes
    }

    /** All bytes sent; the update is being completed. */
    data object Finalizing : OtaProgress

    /** The update finished. */
    data object Done : OtaProgress
}
