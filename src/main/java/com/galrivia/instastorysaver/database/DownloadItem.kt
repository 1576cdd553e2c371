package com.galrivia.instastorysaver.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One saved post: its owner, caption and type, and the thumbnail (remote url, local file and the
 * download id of its request). The media files are its MediaRecords.
 */
@Entity(tableName = "downloads")
data class DownloadItem(
    val userpk: String? = null,
    val username: String? = null,
    val full_name: String? = null,
    val profilePicUrl: String? = null,
    val item_pk: String? = null,
    val item_url: String? = null,
    val local_path: String? = null,
    val download_id: Int? = null,
    val caption: String? = null,
    val type: String? = null,
    val taken_at: Long? = null,
    val media_type: String? = null,
    val media_type_int: Int? = null,
    @PrimaryKey(autoGenerate = true) var id: Int = 0
) {
    /** The thumbnail shown in the downloads list: the local copy. */
    val imageUrl: String?
        get() = local_path
    val queueId: Int?
        get() = download_id
    val sourceId: Int?
        get() = download_id
}
