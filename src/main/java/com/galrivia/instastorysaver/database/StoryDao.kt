package com.galrivia.instastorysaver.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface StoryDao {
    @Insert
    fun insertDownload(item: DownloadItem): Long

    @Insert
    fun insertMediaRecords(records: List<MediaRecord>)

    @Transaction
    @Query("SELECT * FROM downloads WHERE id = :id")
    fun getEntry(id: Int): StoryEntry?

    @Query("SELECT * FROM downloads ORDER BY id DESC")
    fun getAllDownloads(): List<DownloadItem>

    @Delete
    fun deleteMedia(media: List<MediaRecord>)

    @Delete
    fun deleteDownload(item: DownloadItem)
}
