/*
 * A holder for one highlight item. Every field is nullable and starts as null until the
 * repository's highlight mapper sets it.
 */
package com.galrivia.instastorysaver.model

/** An item of a highlight. */
class PostItem {
    var id: String? = null
    var shortcode: String? = null
    var caption: String? = null
    /** "GraphStoryImage" or "GraphStoryVideo". */
    var type: String? = null
    var takenAt: Long? = null
    var imageUrl: String? = null
    var thumbnailUrl: String? = null
    var mediaUrl: String? = null
}
