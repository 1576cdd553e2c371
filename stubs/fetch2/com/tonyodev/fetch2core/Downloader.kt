// Part of the small stand-in for the Fetch2 download library (not the real library).
package com.tonyodev.fetch2core

import java.io.Closeable
import java.io.InputStream

/** Performs the HTTP GET for a download. Called on a Fetch worker thread. */
interface Downloader {
    /** Opens [url]; the caller closes the returned response. May throw IOException. */
    fun execute(url: String): Response

    class Response(
        val code: Int,
        /** Body length in bytes, or -1 when unknown. */
        val contentLength: Long,
        val body: InputStream?,
        private val onClose: () -> Unit
    ) : Closeable {
        val isSuccessful: Boolean get() = code in 200..299
        override fun close() = onClose()
    }
}
