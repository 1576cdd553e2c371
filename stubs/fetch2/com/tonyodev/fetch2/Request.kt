// Part of the small stand-in for the Fetch2 download library (not the real library).
package com.tonyodev.fetch2

import android.net.Uri
import com.tonyodev.fetch2core.Extras
import java.io.File

/** What to download ([url]) and where to ([file]: a file path, or a "content:"/"file:" Uri string). */
class Request(val url: String, val file: String) {

    constructor(url: String, fileUri: Uri) : this(url, fileUri.toString())

    /** Fixed at construction from url and file; the download record uses the same id. */
    val id: Int = url.hashCode() * 31 + file.hashCode()

    var priority: Priority = Priority.NORMAL
    var networkType: NetworkType = NetworkType.ALL
    var groupId: Int = 0
    var extras: Extras = Extras()
    var tag: String? = null

    val fileUri: Uri get() = fileToUri(file)

    override fun toString(): String = "Request(id=$id, url=$url, file=$file, group=$groupId)"
}

internal fun fileToUri(file: String): Uri =
    if (file.startsWith("content:") || file.startsWith("file:")) Uri.parse(file) else Uri.fromFile(File(file))
