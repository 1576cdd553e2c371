/*
 * A holder for one story-reel item. For a video, displayUrl is the video address; otherwise it is
 * the widest image.
 */
package com.galrivia.instastorysaver.model

/** An item of a user's current story reel. */
class StoryReelItem {
    var id: String? = null
    /** 1 marks a video, any other value an image (the story screen's rule). */
    var mediaType: Int? = null
    /** Seconds since the epoch. */
    var timestamp: Long? = null
    var displayUrl: String? = null
    var thumbnailUrl: String? = null
}
