package com.galrivia.instastorysaver.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [DownloadItem::class, MediaRecord::class, UserEntity::class], version = 1, exportSchema = false)
abstract class StorySaverDatabase : RoomDatabase() {
    abstract fun storyDao(): StoryDao
    abstract fun userDao(): UserDao

    val userDao: UserDao
        get() = userDao()
}
