/*
 * Names three post actions: share, repost and delete.
 */
package com.galrivia.instastorysaver.enums

enum class PostAction {
    SHARE, REPOST, DELETE
}
