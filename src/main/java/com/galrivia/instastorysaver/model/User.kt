/*
 * An account as search returns it. isPublic is always the opposite of isPrivate, which defaults to
 * false.
 */
package com.galrivia.instastorysaver.model

import java.io.Serializable

class User : Serializable {
    var id: String? = null
    var username: String? = null
    var fullName: String? = null
    var profilePicUrl: String? = null
    var isPrivate: Boolean = false
    val isPublic: Boolean
        get() = !isPrivate
}
