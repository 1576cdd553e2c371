// Part of the small stand-in for the Fetch2 download library (not the real library).
package com.tonyodev.fetch2

import android.net.Uri
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Extras

/** A download record as handed to callers (a snapshot; it does not change afterwards). */
interface Download {
    val id: Int
    val url: String
    val file: String
    val fileUri: Uri
    val group: Int
    val status: Status
    /** 0..100, or -1 while the total size is unknown. */
    val progress: Int
    val extras: Extras
    val tag: String?
    val error: Error
    /** A Request rebuilt from this record (same url, file, group, priority, extras, tag). */
    val request: Request
    val downloaded: Long
    /** Total bytes, or -1 when unknown. */
    val total: Long
}

/** The stored record; plain fields so Gson can persist it. */
internal data class DownloadInfo(
    override val id: Int = 0,
    override val url: String = "",
    override val file: String = "",
    override val group: Int = 0,
    val priority: Priority = Priority.NORMAL,
    val networkType: NetworkType = NetworkType.ALL,
    override val tag: String? = null,
    val extrasMap: Map<String, String> = emptyMap(),
    override var status: Status = Status.NONE,
    override var error: Error = Error.NONE,
    override var downloaded: Long = 0L,
    override var total: Long = -1L
) : Download {
    override val fileUri: Uri get() = fileToUri(file)
    override val extras: Extras get() = Extras(extrasMap)
    override val progress: Int
        get() = when {
            status == Status.COMPLETED -> 100
            total > 0 -> (downloaded * 100 / total).toInt().coerceIn(0, 100)
            else -> -1
        }
    override val request: Request
        get() = Request(url, file).also {
            it.priority = priority
            it.networkType = networkType
            it.groupId = group
            it.extras = Extras(extrasMap)
            it.tag = tag
        }

    companion object {
        fun from(request: Request) = DownloadInfo(
            id = request.id, url = request.url, file = request.file, group = request.groupId,
            priority = request.priority, networkType = request.networkType, tag = request.tag,
            extrasMap = request.extras.toMap(), status = Status.QUEUED
        )
    }
}

internal class SingleBlock(
    override val downloadId: Int,
    override val endByte: Long,
    override val downloadedBytes: Long
) : DownloadBlock {
    override val blockPosition: Int get() = 0
    override val startByte: Long get() = 0L
}
