package com.galrivia.instastorysaver.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One media file of a saved post: the remote url, the saved file (a path or a content Uri), the
 * type name and the id of its download request.
 */
@Entity(tableName = "media")
data class MediaRecord(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val remoteUrl: String?,
    val url: String?,
    val type: String?,
    val mediaId: Int?,
    var downloadId: Long? = null
) {
    val mediaType: String?
        get() = type
}
