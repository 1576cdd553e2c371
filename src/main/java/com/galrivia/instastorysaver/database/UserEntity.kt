package com.galrivia.instastorysaver.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A signed-in account; the selected one is the current user. */
@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var pk: String? = null,
    var username: String? = null,
    var fullName: String? = null,
    var profilePicUrl: String? = null,
    var cookies: String? = null,
    var isSelected: Boolean = false
) {
    var isLoggedIn: Boolean
        get() = isSelected
        set(value) { isSelected = value }
    val userId: Int
        get() = id
}
