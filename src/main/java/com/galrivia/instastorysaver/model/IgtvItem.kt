/*
 * A holder for one video from a profile's channel list. The repository's channel mapper fills it
 * field by field, and any field can stay null.
 */
package com.galrivia.instastorysaver.model

/** An IGTV video of a profile; the same field names as StoryItem. */
class IgtvItem {
    var id: String? = null
    var shortcode: String? = null
    var caption: String? = null
    var timestamp: Long? = null
    var isVideo: Boolean? = null
    var isSponsored: Boolean? = null
    var mediaType: String? = null
    var imageUrl: String? = null
    var thumbnailUrl: String? = null
    var videoUrl: String? = null
    var mediaUrl: String? = null
}
