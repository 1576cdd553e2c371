// Part of the small stand-in for the Fetch2 download library (not the real library).
package com.tonyodev.fetch2core

/** A byte range of a download. This stand-in always downloads a file as one block. */
interface DownloadBlock {
    val downloadId: Int
    val blockPosition: Int
    val startByte: Long
    val endByte: Long
    val downloadedBytes: Long
}
