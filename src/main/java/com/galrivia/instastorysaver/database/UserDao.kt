package com.galrivia.instastorysaver.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserDao {
    @Query("SELECT * FROM users ORDER BY id")
    fun getAll(): List<UserEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(users: List<UserEntity>)

    /** Removes the account, so the next one can become current. */
    @Query("DELETE FROM users WHERE id = :id")
    fun deactivateUser(id: Int?)
}
