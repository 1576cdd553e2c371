package com.galrivia.instastorysaver.database

import androidx.room.Embedded
import androidx.room.Relation

/** A saved post with its media files. */
data class StoryEntry(
    @Embedded val download: DownloadItem,
    @Relation(parentColumn = "id", entityColumn = "downloadId") val media: List<MediaRecord>
) {
    val downloadItem: DownloadItem
        get() = download
}
