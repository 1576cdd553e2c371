/*
 * Keeps one media item as plain nullable fields. The alias properties and the no-argument
 * functions at the end only forward to those fields, so a value set under one spelling reads the
 * same under every other. A sidecar holds its parts as further StoryItem objects in children. In
 * the repository's mapping, the parent repeats the first part's addresses. Because the class is
 * Serializable, an item can be passed wherever Java serialization is used.
 */
package com.galrivia.instastorysaver.model

import java.io.Serializable

/**
 * A post, story or IGTV item as the screens, the downloader and the worker see it. The screens
 * name some fields differently (displayUrl, mediaUrl, typeName, takenAt, sidecarItems, ...);
 * each such name reads and writes the one field below, so what a screen sets is what the viewer
 * and the downloader read.
 */
class StoryItem : Serializable {
    var id: String? = null
    /** Type name: "GraphImage", "GraphVideo", "GraphSidecar", "GraphStoryImage" or "GraphStoryVideo". */
    var type: String? = null
    /** Instagram's numeric media type: 1 image, 2 video, 8 sidecar. */
    var mediaTypeInt: Int? = null
    /** The media file itself: the image, or the video for a video. */
    var url: String? = null
    /**
     * In the repository's mapping this is set for a video only, and url then holds the same
     * address.
     */
    var videoUrl: String? = null
    /** The image shown in lists: the image itself, or a video's cover. */
    var imageUrl: String? = null
    /**
     * The narrowest image candidate in the repository's mapping, falling back to imageUrl when
     * there are no candidates.
     */
    var thumbnailUrl: String? = null
    /** Link of a story, fetched again before a background download. */
    var storyUrl: String? = null
    var caption: String? = null
    /** Seconds since the epoch. */
    var timestamp: Long? = null
    /**
     * The repository's top-level mapper writes 0 when the answer has no like count; sidecar parts
     * leave it null.
     */
    var likeCount: Int? = null
    /**
     * Original pixel size. For a sidecar, the parent's own size is used, or else the first part's
     * size.
     */
    var width: Int? = null
    var height: Int? = null
    /**
     * Sidecar parts in the answer's order; the first one also supplies the parent's url, imageUrl
     * and thumbnailUrl.
     */
    var children: List<StoryItem?>? = null
    /** Unset, it follows the type name. */
    var isVideo: Boolean? = null
        get() = field ?: type?.contains("Video")
    var isSponsored: Boolean? = null
    var shortcode: String? = null
    /** The owner's id. */
    var userPk: String? = null
    var username: String? = null
    var fullName: String? = null
    var profilePicUrl: String? = null

    var typeName: String?
        get() = type
        set(value) { type = value }
    var mediaType: String?
        get() = type
        set(value) { type = value }
    var storyType: String?
        get() = type
        set(value) { type = value }
    var mediaUrl: String?
        get() = url
        set(value) { url = value }
    var displayUrl: String?
        get() = url
        set(value) { url = value }
    var downloadUrl: String?
        get() = url
        set(value) { url = value }
    var takenAt: Long?
        get() = timestamp
        set(value) { timestamp = value }
    var sidecarItems: List<StoryItem?>?
        get() = children
        set(value) { children = value }
    var userId: String?
        get() = userPk
        set(value) { userPk = value }
    /**
     * ownerName is the full name, not the username; ownerUsername is the username.
     */
    var ownerName: String?
        get() = fullName
        set(value) { fullName = value }
    var ownerUsername: String?
        get() = username
        set(value) { username = value }
    var ownerAvatar: String?
        get() = profilePicUrl
        set(value) { profilePicUrl = value }

    /**
     * thumbnailPath returns the thumbnail address, not a local file path.
     */
    fun thumbnailPath() = thumbnailUrl
    fun userPk() = userPk
    fun username() = username
    fun fullName() = fullName
    fun profilePicUrl() = profilePicUrl
    fun caption() = caption
    /**
     * This returns the type name string, not the numeric mediaTypeInt.
     */
    fun mediaType() = type
    fun timestamp() = timestamp
    /**
     * This returns the same list object that children holds, not a copy.
     */
    fun children() = children
    fun url() = url
}
