/*
 * Sends each request to the configured base address and turns the JSON answers into the app's
 * model classes. A public method checks its arguments, then runs its body through call. The body
 * builds a path, sends it with get or post (both go through execute with the current cookie
 * header), and maps the answer with the private mappers and JsonObject helpers. login is the
 * exception: it uses the client directly and is the only method that takes cookies from an answer.
 * The cookie map and expiredFor are the only mutable state, and each is changed under its own
 * lock.
 */
package com.galrivia.instastorysaver.utils

import android.content.Context
import android.util.Log
import com.galrivia.instastorysaver.database.UserEntity
import com.galrivia.instastorysaver.model.Highlight
import com.galrivia.instastorysaver.model.IgtvItem
import com.galrivia.instastorysaver.model.Page
import com.galrivia.instastorysaver.model.PostItem
import com.galrivia.instastorysaver.model.StoryItem
import com.galrivia.instastorysaver.model.StoryReelItem
import com.galrivia.instastorysaver.model.User
import com.galrivia.instastorysaver.preferences.SharedPreferenceStore
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.math.BigInteger
import java.util.concurrent.TimeUnit

/**
 * The app's client of the social-media service (its private mobile API). Every call is a plain
 * blocking HTTP call: run them from a background coroutine or a worker.
 *
 * The service address is the setting "ServiceBaseUrl" of [SharedPreferenceStore], read on every
 * call (default [DEFAULT_BASE_URL]); runs and tests put "http://127.0.0.1:<port>/" there.
 *
 * Session: the cookie string ("ds_user_id=<pk>; sessionid=<id>") goes with every call as the
 * Cookie header. setCookies/setCookie replace it; setUserId/setSessionId replace one part; a
 * successful [login] stores the new session's cookies. When the service refuses the session
 * (HTTP 403 with message "login_required") the call returns null and onSessionExpired runs, on
 * the calling thread, once per cookie string: further refusals of the same cookies return null
 * without calling it again; new cookies re-arm it. Any other failure (network, HTTP error,
 * unexpected JSON) is logged and returns null. No caching, no retries.
 */
class FeedRepository(context: Context, private val onSessionExpired: (() -> Unit)? = null) {

    companion object {
        private const val TAG = "FeedRepository"
        const val BASE_URL_SETTING = "ServiceBaseUrl"
        const val DEFAULT_BASE_URL = "https://i.instagram.com/"
        /**
         * A character's index in this string is its digit value: A is 0, a is 26, 0 is 52, - is 62
         * and _ is 63.
         */
        private const val SHORTCODE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

        /** The media pk a shortcode stands for (base 64 over A-Z a-z 0-9 - _), or null if it is not one. */
        fun shortcodeToPk(shortcode: String?): String? {
            // Null or blank input returns null before any decoding.
            val code = shortcode?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // Longer shortcodes carry a suffix after the 11 characters that encode the pk.
            val digits = if (code.length > 11) code.substring(0, 11) else code
            // BigInteger is needed because 11 base-64 digits can hold up to 66 bits, more than a
            // Long.
            var n = BigInteger.ZERO
            val sixtyFour = BigInteger.valueOf(64)
            for (c in digits) {
                // Any character outside the alphabet, such as '.', rejects the whole code.
                val v = SHORTCODE_ALPHABET.indexOf(c)
                if (v < 0) return null
                // Horner's rule: "BA" gives 1*64 + 0 = 64, and "BB" gives 65.
                n = n.multiply(sixtyFour).add(BigInteger.valueOf(v.toLong()))
            }
            // Decimal text, the form that mediaInfo puts into its path.
            return n.toString()
        }
    }

    /**
     * Using applicationContext when there is one keeps this object from holding on to an Activity.
     */
    private val settings = SharedPreferenceStore(context.applicationContext ?: context)

    /**
     * One client serves every call, so connections are pooled. A call waits up to 15 s to connect
     * and 30 s for each read or write.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The session cookies, in order: name -> value. */
    private val cookieJar = LinkedHashMap<String, String>()

    /** The cookie header for which onSessionExpired already ran. */
    private var expiredFor: String? = null

    /** Thrown inside a call when the service refuses the session; the call then returns null. */
    private class SessionExpired : RuntimeException("login_required")

    // ------------------------------------------------------------------------------------------
    // Session

    fun setCookies(cookies: String) {
        /**
         * The map itself is the lock that setCookiePart and cookieHeader also take, so a header is
         * never built from a half-replaced set.
         */
        synchronized(cookieJar) {
            // Old cookies are dropped first, so any cookie missing from the new string is gone.
            cookieJar.clear()
            // Example: "a=1; b = 2;; =x; c" keeps a=1 and b=2. The empty piece, the nameless "=x"
            // and the "c" without '=' are skipped. A repeated name keeps its last value.
            cookies.split(';').forEach { piece ->
                val eq = piece.indexOf('=')
                if (eq > 0) {
                    val name = piece.substring(0, eq).trim()
                    // Values may contain '=', since only the first '=' splits the name from the
                    // value.
                    if (name.isNotEmpty()) cookieJar[name] = piece.substring(eq + 1).trim()
                }
            }
        }
    }

    /** [url] is unused (callers pass null): one cookie string serves the whole service. */
    fun setCookie(url: String?, cookies: String) = setCookies(cookies)

    fun setUserId(id: String) = setCookiePart("ds_user_id", id)

    fun setSessionId(id: String) = setCookiePart("sessionid", id)

    private fun setCookiePart(name: String, value: String) {
        synchronized(cookieJar) {
            // An empty value removes the cookie rather than sending "name=". A new name goes after
            // the existing ones, while a known name keeps its place in the LinkedHashMap.
            if (value.isEmpty()) cookieJar.remove(name) else cookieJar[name] = value.trim()
        }
    }

    /**
     * Cookies are joined in insertion order, for example "ds_user_id=5; sessionid=abc". An empty
     * map gives "", which execute treats as no cookies at all.
     */
    private fun cookieHeader(): String = synchronized(cookieJar) {
        cookieJar.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /**
     * Signs in. On success stores the new session's cookies in this repository and returns the
     * account with cookies = "ds_user_id=<pk>; sessionid=<id>" (id 0, not selected: the caller
     * saves it). Returns null when the service refuses the sign-in or the call fails.
     */
    fun login(username: String, password: String): UserEntity? {
        // login does not go through call or execute. A 403 here is only logged as a refused
        // sign-in and never fires onSessionExpired, and no Cookie header is sent.
        return try {
            val url = url("api/v1/accounts/login/") ?: return null
            // The credentials go in a form body, not in the URL.
            val body = FormBody.Builder().add("username", username).add("password", password).build()
            val request = baseRequest(url).post(body).build()
            client.newCall(request).execute().use { response ->
                val text = response.body()?.string() ?: ""
                if (!response.isSuccessful) {
                    Log.w(TAG, "login refused: HTTP ${response.code()} $text")
                    return null
                }
                // If a 2xx answer is not a JSON object, parseString or asJsonObject throws, and
                // the catch below turns that into null.
                val user = JsonParser.parseString(text).asJsonObject.obj("logged_in_user") ?: run {
                    Log.w(TAG, "login: no logged_in_user in the answer")
                    return null
                }
                // A numeric pk is read as text, so 123 comes back as "123".
                val pk = user.str("pk") ?: return null
                val set = LinkedHashMap<String, String>()
                // Each Set-Cookie header is cut at its first ';', dropping attributes;
                // "sessionid=xyz; Path=/" gives sessionid -> xyz.
                response.headers("Set-Cookie").forEach { header ->
                    val first = header.substringBefore(';')
                    val eq = first.indexOf('=')
                    if (eq > 0) set[first.substring(0, eq).trim()] = first.substring(eq + 1).trim()
                }
                // Without a sessionid the sign-in counts as failed even after a 2xx answer, and
                // the previous cookies stay as they were.
                val sessionId = set["sessionid"]?.takeIf { it.isNotEmpty() } ?: run {
                    Log.w(TAG, "login: no sessionid cookie in the answer")
                    return null
                }
                // Falls back to the account's pk when the answer sets no ds_user_id cookie.
                val userId = set["ds_user_id"]?.takeIf { it.isNotEmpty() } ?: pk
                val cookies = "ds_user_id=$userId; sessionid=$sessionId"
                // Only now are the old cookies replaced. A changed cookie string no longer matches
                // expiredFor, so a later refusal fires onSessionExpired again.
                setCookies(cookies)
                UserEntity(
                    pk = pk,
                    username = user.str("username") ?: username,
                    fullName = user.str("full_name"),
                    profilePicUrl = user.str("profile_pic_url"),
                    cookies = cookies
                )
            }
        } catch (e: Exception) {
            // Network errors, timeouts and JSON errors all end here as null.
            Log.e(TAG, "login failed", e)
            null
        }
    }

    // ------------------------------------------------------------------------------------------
    // Feed, search, profile

    /** The home timeline: the first page, or the page after [endCursor]. */
    fun getPage(endCursor: String? = null): Page<StoryItem>? = call("timeline") {
        val form = FormBody.Builder()
        // Without endCursor the form stays empty, which asks for the first page.
        if (!endCursor.isNullOrEmpty()) form.add("max_id", endCursor)
        // A failed request makes the whole result null, not an empty page.
        val json = post("api/v1/feed/timeline/", form.build()) ?: return@call null
        val items = ArrayList<StoryItem>()
        json.arr("feed_items")?.forEach { entry ->
            val media = entry.asObj()?.obj("media_or_ad") ?: entry.asObj()?.takeIf { it.has("media_type") }
            media?.let { items.add(toStoryItem(it)) }
        }
        // Objects in an items array are appended after those from feed_items, so an answer with
        // both keeps both.
        json.arr("items")?.forEach { entry -> entry.asObj()?.let { items.add(toStoryItem(it)) } }
        // A missing more_available gives hasNextPage false, while nextCursor may still return
        // next_max_id.
        Page(items, json.nextCursor(), json.bool("more_available") ?: false)
    }

    /** Accounts whose username or full name contains [query]; an empty list for a blank query. */
    fun search(query: String?): List<User>? {
        // Blank input returns an empty list without a request, and a failed search returns null,
        // so callers can tell the two apart.
        val q = query?.trim()
        if (q.isNullOrEmpty()) return emptyList()
        return call("search") {
            val json = get("api/v1/users/search/", "q" to q) ?: return@call null
            // Entries that are not objects are dropped, and a missing users array gives an empty
            // list.
            json.arr("users")?.mapNotNull { it.asObj()?.let(::toUser) } ?: emptyList()
        }
    }

    /** The first page of the posts of the account [username]. */
    fun getUserPosts(username: String?): Page<StoryItem>? {
        if (username.isNullOrEmpty()) return null
        return call("user posts") {
            // Two requests are made: this one turns the username into a pk, and userFeed then
            // reads that pk's feed. segment keeps characters such as '/' or '?' in the name from
            // changing the path.
            val info = get("api/v1/users/${segment(username)}/usernameinfo/") ?: return@call null
            val pk = info.obj("user")?.str("pk") ?: return@call null
            userFeed(pk, null)
        }
    }

    /** The page of the posts of account [userId] after [endCursor]. */
    fun getUserPostsPage(endCursor: String?, userId: String?): Page<StoryItem>? {
        if (userId.isNullOrEmpty()) return null
        // Takes the account pk directly, so no usernameinfo lookup is needed.
        return call("user posts page") { userFeed(userId, endCursor) }
    }

    /**
     * Shared by both user-post calls. It runs inside their call block, so its exceptions are
     * handled there.
     */
    private fun userFeed(userId: String, endCursor: String?): Page<StoryItem>? {
        // A null endCursor leaves out max_id, because get skips empty query values.
        val json = get("api/v1/feed/user/${segment(userId)}/", "max_id" to endCursor) ?: return null
        val items = ArrayList<StoryItem>()
        json.arr("items")?.forEach { e -> e.asObj()?.let { items.add(toStoryItem(it)) } }
        return Page(items, json.nextCursor(), json.bool("more_available") ?: false)
    }

    /** A post by its shortcode, with its children for a sidecar. */
    fun getPost(shortcode: String?): StoryItem? {
        // An invalid shortcode returns null without a request and never fires onSessionExpired.
        val pk = shortcodeToPk(shortcode) ?: return null
        // For a sidecar, toStoryItem fills children from carousel_media.
        return call("post") { mediaInfo(pk)?.let { toStoryItem(it) } }
    }

    // ------------------------------------------------------------------------------------------
    // Stories and highlights

    /** The current story of account [userId], oldest first; empty when there is none. */
    fun getStories(userId: String?, context: Context?): List<StoryReelItem>? {
        if (userId.isNullOrEmpty()) return null
        return call("stories") {
            val json = get("api/v1/feed/user/${segment(userId)}/story/") ?: return@call null
            // A 2xx answer without a reel object counts as an empty story, not a failure.
            val reel = json.obj("reel") ?: return@call emptyList<StoryReelItem>()
            // Items keep the order of the answer; nothing here sorts them.
            reel.arr("items")?.mapNotNull { it.asObj()?.let(::toStoryReelItem) } ?: emptyList()
        }
    }

    /**
     * The highlights of account userId as its tray lists them. The result is empty when the tray
     * array is missing and null when the request fails.
     */
    fun getHighlights(userId: String?): List<Highlight>? {
        if (userId.isNullOrEmpty()) return null
        return call("highlights") {
            val json = get("api/v1/highlights/${segment(userId)}/highlights_tray/") ?: return@call null
            json.arr("tray")?.mapNotNull { e ->
                e.asObj()?.let { h ->
                    Highlight().apply {
                        id = h.str("id")
                        title = h.str("title")
                        // Prefers the cropped cover; without it, uses the widest candidate of
                        // cover_media, or else its display_url.
                        coverUrl = h.obj("cover_media")?.obj("cropped_image_version")?.str("url")
                            ?: h.obj("cover_media")?.let { bestImage(it) }
                    }
                }
            } ?: emptyList()
        }
    }

    /** The items of a highlight ([highlightId] as [Highlight.id], "highlight:<n>"; a bare number gets the prefix). */
    fun getHighlightPosts(highlightId: String?): List<PostItem>? {
        if (highlightId.isNullOrEmpty()) return null
        // Example: "1789" becomes "highlight:1789", and "highlight:1789" passes through unchanged,
        // so the query and the lookup below use the same key.
        val reelId = if (highlightId.startsWith("highlight:")) highlightId else "highlight:$highlightId"
        return call("highlight items") {
            val json = get("api/v1/feed/reels_media/", "reel_ids" to reelId) ?: return@call null
            // Two answer shapes are accepted: a reels map keyed by the reel id, or a reels_media
            // array searched for an object with that id.
            val reel = json.obj("reels")?.obj(reelId)
                ?: json.arr("reels_media")?.mapNotNull { it.asObj() }?.firstOrNull { it.str("id") == reelId }
                ?: return@call emptyList<PostItem>()
            // Non-object items are dropped; a reel without an items array gives an empty list.
            reel.arr("items")?.mapNotNull { it.asObj()?.let(::toPostItem) } ?: emptyList()
        }
    }

    /**
     * A story item fetched again by its link ("<any base>stories/<username>/<story pk>/"; a bare
     * media id works too), with url, thumbnailUrl and storyUrl set.
     */
    fun loadStory(storyUrl: String?): StoryItem? {
        if (storyUrl.isNullOrEmpty()) return null
        // The query and fragment are cut before splitting, so "a/stories/ann/31/?x=1" yields a,
        // stories, ann and 31.
        val segments = storyUrl.substringBefore('?').substringBefore('#').split('/').filter { it.isNotEmpty() }
        val at = segments.indexOf("stories")
        // The id is the second segment after "stories", and a single-segment input is taken as the
        // id itself. Anything from '_' on is then cut off, so "31_5" gives "31".
        val mediaId = when {
            at >= 0 && segments.size > at + 2 -> segments[at + 2]
            segments.size == 1 -> segments[0]
            else -> null
        }?.substringBefore('_')
        // Non-digit ids, such as a bare username, are rejected without a request.
        if (mediaId.isNullOrEmpty() || !mediaId.all { it.isDigit() }) {
            Log.w(TAG, "loadStory: not a story link: $storyUrl")
            return null
        }
        return call("story") {
            // storyUrl keeps the caller's link exactly as given, query included.
            mediaInfo(mediaId)?.let { toStoryItem(it) }?.also { it.storyUrl = storyUrl }
        }
    }

    // ------------------------------------------------------------------------------------------
    // IGTV

    /** The IGTV videos of account [userId]: the first page, or the page after [endCursor]. */
    fun getIgtvPage(userId: String?, endCursor: String? = null): Page<IgtvItem>? {
        if (userId.isNullOrEmpty()) return null
        return call("igtv page") {
            // The channel is named "user_" followed by the account id, for example "user_42".
            val form = FormBody.Builder().add("id", "user_$userId")
            if (!endCursor.isNullOrEmpty()) form.add("max_id", endCursor)
            // This is a POST, so the cursor goes in the form body rather than the query.
            val json = post("api/v1/igtv/channel/", form.build()) ?: return@call null
            val items = ArrayList<IgtvItem>()
            json.arr("items")?.forEach { e -> e.asObj()?.let { items.add(toIgtvItem(it)) } }
            Page(items, json.nextCursor(), json.bool("more_available") ?: false)
        }
    }

    /**
     * One channel video by media id, read through the same info request as getStoryItem.
     */
    fun getIgtvItem(id: String?): IgtvItem? {
        if (id.isNullOrEmpty()) return null
        return call("igtv item") { mediaInfo(id)?.let { toIgtvItem(it) } }
    }

    /** The full StoryItem of an IGTV video (or of any media by id). */
    fun getStoryItem(id: String?): StoryItem? {
        if (id.isNullOrEmpty()) return null
        return call("story item") { mediaInfo(id)?.let { toStoryItem(it) } }
    }

    /**
     * Used by every single-media call. Only the first object of items is used, and a missing or
     * empty items array gives null.
     */
    private fun mediaInfo(id: String): JsonObject? {
        val json = get("api/v1/media/${segment(id)}/info/") ?: return null
        return json.arr("items")?.firstOrNull()?.asObj()
    }

    // ------------------------------------------------------------------------------------------
    // Mapping

    private fun toUser(u: JsonObject) = User().apply {
        // The first of pk, pk_id and id that is present as a primitive wins.
        id = u.str("pk") ?: u.str("pk_id") ?: u.str("id")
        username = u.str("username")
        fullName = u.str("full_name")
        profilePicUrl = u.str("profile_pic_url")
        // An absent is_private counts as public.
        isPrivate = u.bool("is_private") ?: false
    }

    /**
     * Only product_type "story" marks a story; anything else gets a post type name.
     */
    private fun isStory(m: JsonObject) = m.str("product_type") == "story"

    /**
     * Example: type 2 with story true gives GraphStoryVideo, and type 8 with story true gives
     * GraphStoryImage, since the story branches never yield a sidecar. A null or unknown type
     * without story gives GraphImage.
     */
    private fun typeName(mediaType: Int?, story: Boolean) = when {
        story && mediaType == 2 -> "GraphStoryVideo"
        story -> "GraphStoryImage"
        mediaType == 2 -> "GraphVideo"
        mediaType == 8 -> "GraphSidecar"
        else -> "GraphImage"
    }

    /**
     * Takes the image_versions2 candidates, dropping non-objects; a missing list gives an empty
     * one.
     */
    private fun candidates(m: JsonObject): List<JsonObject> =
        m.obj("image_versions2")?.arr("candidates")?.mapNotNull { it.asObj() } ?: emptyList()

    /** The largest image (first of the widest). */
    private fun bestImage(m: JsonObject): String? {
        val list = candidates(m)
        // A missing width counts as 0 here, so any candidate with a width beats one without. With
        // no candidates, display_url is used.
        return list.maxByOrNull { it.int("width") ?: 0 }?.str("url") ?: m.str("display_url")
    }

    /** The smallest image (the last of the narrowest). */
    private fun smallImage(m: JsonObject): String? {
        val list = candidates(m)
        // With no candidates the result equals bestImage, which may be display_url or null.
        if (list.isEmpty()) return bestImage(m)
        // A missing width counts as Int.MAX_VALUE here, so it loses to any real width. For widths
        // 1080, 320 and 320, the second 320 is picked.
        val min = list.minOf { it.int("width") ?: Int.MAX_VALUE }
        // last cannot fail here, because the list is non-empty and min came from it.
        return list.last { (it.int("width") ?: Int.MAX_VALUE) == min }.str("url")
    }

    /**
     * Picks the widest video version. With none, the result is null, and the mappers then leave
     * url null for a video.
     */
    private fun videoUrl(m: JsonObject): String? =
        m.arr("video_versions")?.mapNotNull { it.asObj() }?.maxByOrNull { it.int("width") ?: 0 }?.str("url")

    private fun caption(m: JsonObject): String? {
        // caption may be absent, JSON null, a bare string or an object with a text field, and each
        // case is handled in that order.
        val c = m.get("caption") ?: return null
        if (c.isJsonNull) return null
        if (c.isJsonPrimitive) return c.asString
        return c.asObj()?.str("text")
    }

    /**
     * A sidecar part gets its own type, size and addresses, but copies caption, time, shortcode
     * and owner from the parent post.
     */
    private fun childItem(c: JsonObject, parent: JsonObject) = StoryItem().apply {
        val mediaType = c.int("media_type")
        id = c.str("id") ?: c.str("pk")
        mediaTypeInt = mediaType
        // story is passed as false, so parts always get post type names.
        type = typeName(mediaType, false)
        imageUrl = bestImage(c)
        thumbnailUrl = smallImage(c) ?: imageUrl
        videoUrl = if (mediaType == 2) videoUrl(c) else null
        // A video part without video_versions ends up with url null, not its image.
        url = if (mediaType == 2) videoUrl else imageUrl
        width = c.int("original_width")
        height = c.int("original_height")
        caption = caption(parent)
        timestamp = parent.long("taken_at")
        shortcode = parent.str("code")
        owner(parent)
    }

    /**
     * Lets both item mappers fill the owner fields. Without a user object, the fields keep
     * whatever they held before.
     */
    private fun StoryItem.owner(m: JsonObject) {
        val u = m.obj("user") ?: return
        userPk = u.str("pk") ?: u.str("pk_id")
        username = u.str("username")
        fullName = u.str("full_name")
        profilePicUrl = u.str("profile_pic_url")
    }

    /**
     * The main media mapper, used for feed pages, single posts, stories and channel videos read as
     * StoryItem.
     */
    private fun toStoryItem(m: JsonObject): StoryItem = StoryItem().apply {
        val mediaType = m.int("media_type")
        id = m.str("id") ?: m.str("pk")
        mediaTypeInt = mediaType
        type = typeName(mediaType, isStory(m))
        caption = caption(m)
        timestamp = m.long("taken_at")
        // A missing like count becomes 0.
        likeCount = m.int("like_count") ?: 0
        shortcode = m.str("code")
        owner(m)
        if (mediaType == 8) {
            // Non-object entries of carousel_media are skipped, so children can be shorter than
            // the answer's list. A missing list leaves children empty and the addresses null.
            val kids = m.arr("carousel_media")?.mapNotNull { it.asObj()?.let { c -> childItem(c, m) } } ?: emptyList()
            children = kids
            val first = kids.firstOrNull()
            imageUrl = first?.imageUrl
            thumbnailUrl = first?.thumbnailUrl
            url = first?.url
            // Stays null even when the first part is a video; that part's video address is in url.
            videoUrl = null
            // The parent's own size wins, and the first part's size is only a fallback.
            width = m.int("original_width") ?: first?.width
            height = m.int("original_height") ?: first?.height
        } else {
            imageUrl = bestImage(m)
            thumbnailUrl = smallImage(m) ?: imageUrl
            videoUrl = if (mediaType == 2) videoUrl(m) else null
            // url is the video address for type 2 and the widest image otherwise.
            url = if (mediaType == 2) videoUrl else imageUrl
            width = m.int("original_width")
            height = m.int("original_height")
        }
    }

    /**
     * Reel items use their own code, 1 for a video and 0 for anything else, unlike the service's 2
     * for a video.
     */
    private fun toStoryReelItem(m: JsonObject) = StoryReelItem().apply {
        val video = m.int("media_type") == 2
        id = m.str("id") ?: m.str("pk")
        mediaType = if (video) 1 else 0
        timestamp = m.long("taken_at")
        // displayUrl is the video for a video and the widest image otherwise.
        displayUrl = if (video) videoUrl(m) else bestImage(m)
        // The thumbnail falls back to bestImage when there are no candidates.
        thumbnailUrl = smallImage(m) ?: bestImage(m)
    }

    private fun toPostItem(m: JsonObject) = PostItem().apply {
        val video = m.int("media_type") == 2
        id = m.str("id") ?: m.str("pk")
        shortcode = m.str("code")
        caption = caption(m)
        // Highlight items always get story type names, whatever their product_type.
        type = if (video) "GraphStoryVideo" else "GraphStoryImage"
        takenAt = m.long("taken_at")
        imageUrl = bestImage(m)
        thumbnailUrl = smallImage(m) ?: imageUrl
        // mediaUrl is the video address for a video and the widest image otherwise.
        mediaUrl = if (video) videoUrl(m) else imageUrl
    }

    private fun toIgtvItem(m: JsonObject) = IgtvItem().apply {
        val video = m.int("media_type") == 2
        id = m.str("id") ?: m.str("pk")
        shortcode = m.str("code")
        // An empty or missing caption falls back to the item's title.
        caption = caption(m)?.takeIf { it.isNotEmpty() } ?: m.str("title")
        timestamp = m.long("taken_at")
        isVideo = video
        // is_paid_partnership decides when it is present; otherwise the mere presence of an
        // injected field marks the item sponsored.
        isSponsored = m.bool("is_paid_partnership") ?: m.has("injected")
        // Post type names only, since story is passed as false.
        mediaType = typeName(m.int("media_type"), false)
        imageUrl = bestImage(m)
        thumbnailUrl = smallImage(m) ?: imageUrl
        videoUrl = if (video) videoUrl(m) else null
        mediaUrl = if (video) videoUrl else imageUrl
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    private fun baseUrl(): String {
        // A failing settings read falls back to the default address instead of failing the call.
        val configured = try {
            settings.get(BASE_URL_SETTING, DEFAULT_BASE_URL)
        } catch (e: Exception) {
            DEFAULT_BASE_URL
        }.trim().ifEmpty { DEFAULT_BASE_URL }
        // Paths have no leading slash, so a missing trailing slash is added here; otherwise
        // "...8080" and "api/..." would fuse into "8080api".
        return if (configured.endsWith("/")) configured else "$configured/"
    }

    private fun url(path: String): HttpUrl? {
        // HttpUrl.parse returns null for a malformed address instead of throwing, and callers then
        // return null without a request.
        val url = HttpUrl.parse(baseUrl() + path)
        if (url == null) Log.e(TAG, "bad service address: ${baseUrl()}")
        return url
    }

    /**
     * URLEncoder encodes for form data and turns spaces into '+'; swapping those for %20 makes the
     * value valid in a path. Example: "a b/c" becomes "a%20b%2Fc". A literal '+' is already %2B by
     * then.
     */
    private fun segment(value: String): String =
        java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Every request, login included, carries a JSON Accept header and a fixed User-Agent.
     */
    private fun baseRequest(url: HttpUrl): Request.Builder = Request.Builder()
        .url(url)
        .header("Accept", "application/json")
        .header("User-Agent", "StorySaver/1.0 (Android)")

    private fun get(path: String, vararg query: Pair<String, String?>): JsonObject? {
        val builder = url(path)?.newBuilder() ?: return null
        // Pairs with a null or empty value are left out, so optional cursors need no extra
        // handling.
        query.forEach { (k, v) -> if (!v.isNullOrEmpty()) builder.addQueryParameter(k, v) }
        return execute(baseRequest(builder.build()).get())
    }

    /**
     * A malformed base address returns null without a request.
     */
    private fun post(path: String, body: FormBody): JsonObject? {
        val url = url(path) ?: return null
        return execute(baseRequest(url).post(body))
    }

    /** Sends with the session cookies; the JSON object of a 2xx answer, else null. Throws SessionExpired. */
    private fun execute(builder: Request.Builder): JsonObject? {
        // The header is read at send time, so cookies set on another thread meanwhile apply to
        // this request.
        val cookies = cookieHeader()
        // No cookies means no Cookie header at all, not an empty one.
        if (cookies.isNotEmpty()) builder.header("Cookie", cookies)
        val request = builder.build()
        // use closes the response, releasing the connection, on every return and every throw.
        client.newCall(request).execute().use { response ->
            val text = response.body()?.string() ?: ""
            // A 401 or 403 whose message is "login_required" throws SessionExpired. Any other 401
            // or 403 falls through as an ordinary HTTP error.
            if (response.code() == 403 || response.code() == 401) {
                // A non-JSON error body is not an error here; message just becomes null.
                val message = try {
                    JsonParser.parseString(text).asObj()?.str("message")
                } catch (e: Exception) {
                    null
                }
                if (message == "login_required") throw SessionExpired()
            }
            // Non-2xx answers are logged with method, path and body, then give null.
            if (!response.isSuccessful) {
                Log.w(TAG, "${request.method()} ${request.url().encodedPath()}: HTTP ${response.code()} $text")
                return null
            }
            // A 2xx answer whose JSON is not an object gives null; malformed JSON throws, and call
            // logs it.
            return JsonParser.parseString(text).asObj()
        }
    }

    /** Runs one API call: null on failure; a refused session also fires onSessionExpired (once per cookies). */
    private fun <T> call(what: String, block: () -> T?): T? {
        return try {
            // block runs on the caller's thread, and network, parsing and mapping exceptions are
            // all caught below.
            block()
        } catch (e: SessionExpired) {
            Log.w(TAG, "$what: session expired (login_required)")
            // The header is read again here, so a refusal that follows newly set cookies counts
            // against the new cookies.
            val cookies = cookieHeader()
            // Uses this as the lock, separate from cookieJar. Example: if two calls are refused
            // with the same cookies, the first sets expiredFor and fires, while the second sees
            // the match and only returns null.
            val fire = synchronized(this) {
                if (expiredFor == cookies) false else {
                    expiredFor = cookies
                    true
                }
            }
            if (fire) {
                try {
                    // A throwing callback is logged and swallowed, so the call still returns null.
                    onSessionExpired?.invoke()
                } catch (t: Exception) {
                    Log.e(TAG, "onSessionExpired failed", t)
                }
            }
            null
        } catch (e: Exception) {
            Log.e(TAG, "$what failed", e)
            null
        }
    }

    // ------------------------------------------------------------------------------------------
    // JSON helpers

    private fun JsonElement.asObj(): JsonObject? = if (isJsonObject) asJsonObject else null

    /**
     * Each helper gives null when the field is absent or of another JSON kind, instead of
     * throwing.
     */
    private fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.arr(name: String): JsonArray? = get(name)?.takeIf { it.isJsonArray }?.asJsonArray

    /**
     * A number comes back as text, so 123 becomes "123". JSON null is not a primitive, so it gives
     * null.
     */
    private fun JsonObject.str(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * A value that does not parse as a number, such as "abc", gives null instead of an exception.
     */
    private fun JsonObject.int(name: String): Int? =
        get(name)?.takeIf { it.isJsonPrimitive }?.let { try { it.asInt } catch (e: Exception) { null } }

    private fun JsonObject.long(name: String): Long? =
        get(name)?.takeIf { it.isJsonPrimitive }?.let { try { it.asLong } catch (e: Exception) { null } }

    /**
     * Accepts a JSON boolean or the string "true" in any case; any other primitive, such as 1,
     * gives false.
     */
    private fun JsonObject.bool(name: String): Boolean? =
        get(name)?.takeIf { it.isJsonPrimitive }?.let { p ->
            if (p.asJsonPrimitive.isBoolean) p.asBoolean else p.asString.equals("true", ignoreCase = true)
        }

    /** next_max_id (feeds) or max_id (IGTV channel), only while more is available. */
    private fun JsonObject.nextCursor(): String? {
        // Only an explicit false stops the cursor, while a missing more_available still lets a
        // cursor through.
        if (bool("more_available") == false) return null
        // An empty cursor string counts as no cursor.
        return (str("next_max_id") ?: str("max_id"))?.takeIf { it.isNotEmpty() }
    }
}
