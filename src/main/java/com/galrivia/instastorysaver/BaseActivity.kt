/*
 * Base activity that sets up shared services for its subclasses: a cookie-backed session
 * repository, a preference store, a Room database, a download queue and, for non-premium users, an
 * interstitial ad. Sharing and downloading meet in sharePost, which looks in download group 2 for
 * the post's url. If it finds a match, it shares that file. If not, it queues the item in
 * pendingStories and calls downloadFile, and the callback given to the download queue in onCreate
 * shares the first pending item when it runs. Subclasses get RefreshStoriesEvent posts through
 * refreshStories only between onStart and onStop.
 */
package com.galrivia.instastorysaver

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.room.Room
import com.galrivia.instastorysaver.database.DownloadItem
import com.galrivia.instastorysaver.database.MediaRecord
import com.galrivia.instastorysaver.database.StorySaverDatabase
import com.galrivia.instastorysaver.events.RefreshStoriesEvent
import com.galrivia.instastorysaver.model.StoryItem
import com.galrivia.instastorysaver.preferences.FileSaveListener
import com.galrivia.instastorysaver.preferences.SharedPreferenceStore
import com.galrivia.instastorysaver.utils.FeedRepository
import com.galrivia.instastorysaver.utils.StoryDownloader
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.snackbar.Snackbar
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2core.MutableExtras
import java.io.File
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.io.FilenameUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class BaseActivity : FragmentActivity() {

    /**
     * Set once in onCreate and null before that, so every use goes through safe calls.
     */
    var database: StorySaverDatabase? = null
        private set
    /**
     * Created in onCreate only for non-premium users, and loaded again each time a shown ad
     * closes.
     */
    private var interstitialAd: InterstitialAd? = null
    var settings: FileSaveListener? = null
        private set
    var sessionManager: FeedRepository? = null
        private set
    var downloadQueue: StoryDownloader? = null
        private set

    /**
     * Runs off the main thread in GlobalScope and switches to Dispatchers.Main only for UI work.
     * It deactivates the current user. If getAll then returns any user, the first one becomes
     * current: its cookies, id and name are copied into settings and the activity is recreated.
     * Otherwise the stored cookies and user list are cleared and SplashActivity replaces this
     * activity.
     */
    private fun logout() {
        GlobalScope.launch {
            val userId = settings?.get("CurrentUserId", 0)
            database?.userDao()?.deactivateUser(userId)
            val users = database?.userDao()?.getAll()
            if (users != null && users.isNotEmpty()) {
                val user = users[0]
                user.isLoggedIn = true
                user.cookies?.let { settings?.put("InstaCookies", it) }
                settings?.put("CurrentUserId", user.userId)
                user.username?.let { settings?.put("CurrentUserName", it) }
                database?.userDao()?.insertAll(users)
                settings?.remove("CurrentUserList")
                withContext(Dispatchers.Main) {
                    // Recreating runs onCreate again, which calls loadCookies with the cookies
                    // just stored.
                    this@BaseActivity.recreate()
                }
            } else {
                settings?.remove("CurrentUserList")
                settings?.remove("InstaCookies")
                withContext(Dispatchers.Main) {
                    startActivity(Intent(this@BaseActivity, SplashActivity::class.java))
                    this@BaseActivity.finish()
                }
            }
        }
    }

    /**
     * Hands the whole stored cookie string to sessionManager, then splits it on semicolons to pull
     * out the user id and session id. Example: "sessionid=abc; ds_user_id=42" splits into
     * "sessionid=abc" and " ds_user_id=42". Removing the names and trimming gives session id "abc"
     * and user id "42". When no cookies are stored, nothing is set.
     */
    fun loadCookies() {
        val str = settings?.get("InstaCookies", "") ?: ""
        if (!str.isNullOrEmpty()) {
            val tokens = str.split(";")
            sessionManager?.setCookies(str)
            sessionManager?.setCookie(null, str)
            for (piece in tokens) {
                if (piece.contains("ds_user_id=")) {
                    sessionManager?.setUserId(piece.replace("ds_user_id=", "").trim())
                } else if (piece.contains("sessionid=")) {
                    sessionManager?.setSessionId(piece.replace("sessionid=", "").trim())
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right)
    }

    /**
     * Order matters: settings must exist before loadCookies reads them. The database and download
     * queue are built here, before any subclass code can use them. The logout callback given to
     * sessionManager reads settings and the database only when it runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        sessionManager = FeedRepository(this) {
            logout()
        }
        settings = SharedPreferenceStore(this)
        loadCookies()
        database = Room.databaseBuilder(this, StorySaverDatabase::class.java, "story-saver-db").build()
        downloadQueue = StoryDownloader()
        // Shares only pendingStories[0], with the shared pendingToInstagram flag, then empties the
        // list so the item is not shared a second time.
        downloadQueue?.initialize(this, settings, contentResolver) {
            if (StoryDownloader.pendingStories.size > 0) {
                sharePost(StoryDownloader.pendingStories[0], StoryDownloader.pendingToInstagram)
                StoryDownloader.pendingStories.clear()
            }
        }

        MobileAds.initialize(this, EmptyAdListener)
        // The comparison with false also skips ad creation when settings is null, because null ==
        // false is false.
        if (settings?.get("IS_USER_PREMIUM", false) == false) { //init ad for non premium users
            interstitialAd = InterstitialAd(this)
            interstitialAd?.setAdUnitId(getString(R.string.admob_interstitial_id))
            interstitialAd?.loadAd(AdRequest.Builder().build())
        }
    }

    // Called on the main thread when the event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: RefreshStoriesEvent) {
        // Any RefreshStoriesEvent triggers refreshStories. Subclasses override it, and the base
        // version does nothing.
        refreshStories()
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop limits event delivery to the time the
        // activity is visible.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Hook with an empty body; subclasses override it to reload their stories when a
     * RefreshStoriesEvent arrives.
     */
    open fun refreshStories() {}

    /**
     * On API 29 and up, inserts a row named name into the primary external video collection and
     * returns its content Uri, or null if the insert fails. On API 28 and lower, it returns
     * suggestedPath parsed as a Uri, a plain file path that shareVideo later wraps with
     * FileProvider.
     */
    private fun createVideoUri(name: String, suggestedPath: String): Uri? {
        val resolver = applicationContext.contentResolver
        val collection = MediaStore.Video.Media.getContentUri(
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                MediaStore.VOLUME_EXTERNAL
            else
                MediaStore.VOLUME_EXTERNAL_PRIMARY
        )
        val image = ContentValues()
        image.put(MediaStore.DownloadColumns.DISPLAY_NAME, name)
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // IS_PENDING 1 marks the entry as still being written, which hides it from other apps
            // until the flag is cleared.
            image.put(MediaStore.Images.ImageColumns.IS_PENDING, 1)
            resolver.insert(collection, image)
        } else {
            image.put(MediaStore.Video.VideoColumns.DESCRIPTION, "")
            image.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4")
            image.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis())
            image.put(MediaStore.Video.Media.DATA, suggestedPath)
            Uri.parse(suggestedPath)
        }
    }

    /**
     * Premium users continue at once. Otherwise a close listener is set that loads the next ad and
     * then continues. If no ad has loaded yet, the flow continues immediately, so the caller goes
     * on whether or not an ad appears.
     */
    fun showInterstitial(listener: AdCompletionListener) {
        if (settings?.get("IS_USER_PREMIUM", false) == true) {
            listener.proceed()
            return
        }
        interstitialAd?.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                // Loads a new ad right away so one can be ready for the next call.
                interstitialAd?.loadAd(AdRequest.Builder().build())
                listener.proceed()
            }
        })
        if (interstitialAd?.isLoaded!!) {
            interstitialAd?.show()
        } else {
            listener.proceed()
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }
    }

    interface AdCompletionListener {
        /**
         * Called when the flow may continue: after the ad is closed, or right away when no ad is shown.
         */
        fun proceed()
    }


    /**
     * Looks up the downloads of Fetch group 2 and reports whether one of them has the given url
     *
     * @param url  url to compare with the urls of the downloads
     * @param exist receives whether the download exists and the matching download, if any
     */
    fun checkStoryExists(url: String?, exist: ((Boolean, Download?) -> Unit)) {
        // return downloads by groups
        downloadQueue?.getFetch()?.getDownloadsInGroup(2, StoryFindCallback(url, exist))
    }

    /**
     * Looks up the downloads of Fetch group 2 and reports whether one of them has the given url
     *
     * @param url  url to compare with the urls of the downloads
     * @param exist implementer can handle different behaviours according to existence of download in queue
     */
    fun checkStoryExists(url: String?, exist: ((Boolean) -> Unit)) {
        // return downloads by groups
        downloadQueue?.getFetch()?.getDownloadsInGroup(2, StoryExistsCallback(url, exist))
    }

    /**
     * Same as createVideoUri, but for the images collection; on API 28 and lower it again returns
     * suggestedPath parsed as a Uri.
     */
    private fun createImageUri(name: String, suggestedPath: String): Uri? {
        val resolver = applicationContext.contentResolver
        val collection = MediaStore.Images.Media.getContentUri(
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                MediaStore.VOLUME_EXTERNAL
            else
                MediaStore.VOLUME_EXTERNAL_PRIMARY
        )
        val image = ContentValues()
        image.put(MediaStore.DownloadColumns.DISPLAY_NAME, name)
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            image.put(MediaStore.Images.ImageColumns.IS_PENDING, 1)
            resolver.insert(collection, image)
        } else {
            image.put(MediaStore.Images.ImageColumns.DESCRIPTION, "")
            image.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png")
            image.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis())
            image.put(MediaStore.Images.Media.DATA, suggestedPath)
            Uri.parse(suggestedPath)
        }
    }

    /**
     * On API 28 and lower, uri is a plain file path, so it is wrapped in a FileProvider content
     * Uri with authority "<package>.provider". Newer versions share the MediaStore Uri as it is.
     * The read-permission flag lets the receiving app open the stream.
     */
    fun shareVideo(uri: Uri?, toInstagram: Boolean, text: String?) {
        var video = uri
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            video = FileProvider.getUriForFile(this, "$packageName.provider", File(uri?.path!!))
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "video/*"
        if (text != null) shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        shareIntent.putExtra(Intent.EXTRA_STREAM, video)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Setting the package limits the chooser to that one app.
        if (toInstagram) {
            shareIntent.setPackage("com.instagram.android")
        }
        startActivity(Intent.createChooser(shareIntent, "Share to"))
    }

    /**
     * Builds one HIGH-priority thumbnail request in group 1, then NORMAL-priority media requests
     * in group 2: one per child for a GraphSidecar, or one for a single item. Media requests carry
     * story details in their extras and the story id as their tag. Each media file also gets a
     * MediaRecord tied to its request id. All requests share one random guid and are queued
     * together. The DownloadItem and its records are saved afterwards on a background coroutine.
     */
    fun downloadFile(draftStory: StoryItem?, isStorySaver: Boolean = false, storyThumbRequestView: View? = null) {
        val groupId = UUID.randomUUID()
        val requestList: MutableList<Request> = ArrayList()
        val records = ArrayList<MediaRecord>()
        val thumbUrl = URL(draftStory?.thumbnailPath())
        // URL.path drops the query string and getName keeps the last segment. Example: a thumbnail
        // url ending in /a/b/pic.jpg?x=1 saves to <external
        // files>/Download/instasaver_thumb/thumb_pic.jpg.
        val thumbPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?.path + "/instasaver_thumb/thumb_" + FilenameUtils.getName(thumbUrl.path)
        val thumb = Request(draftStory?.thumbnailPath()!!, thumbPath)
        thumb.priority = Priority.HIGH
        thumb.networkType = NetworkType.ALL
        // Group 1 keeps thumbnails apart from group 2, the only group checkStoryExists searches,
        // so a thumbnail never counts as a saved story.
        thumb.groupId = 1
        requestList.add(thumb)

        // Stores the thumbnail's local path and request id alongside the story and owner details.
        val downloadItem = DownloadItem(
            draftStory.userPk(),
            draftStory.username(),
            draftStory.fullName(),
            draftStory.profilePicUrl(),
            draftStory.id,
            draftStory.thumbnailPath(),
            thumbPath,
            thumb.id,
            draftStory.caption(),
            draftStory.mediaType(),
            draftStory.timestamp()
        )
        // if the story is a multi image or multi video story
        if (draftStory.mediaType() == "GraphSidecar")
            // One request per child; every child must have a url.
            for (i in 0 until draftStory.children()!!.size) {
                val fileName = FilenameUtils.getName(URL(draftStory.children()!![i]?.url()).path)
                val file: Uri?
                if (draftStory.children()!![i]?.isVideo == true) {
                    val movieDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                    val path = movieDir?.path + "/instasaver/" + fileName
                    // Videos go under Movies/instasaver and images under Pictures/instasaver. That
                    // path is used only on API 28 and lower; newer versions get a MediaStore entry
                    // named fileName.
                    file = createVideoUri(fileName, path)
                } else {
                    val picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    val path = picturesDir?.path + "/instasaver/" + fileName
                    file = createImageUri(fileName, path)
                }
                val request = Request(
                    draftStory.children()!![i]!!.url()!!,
                    file!!
                )
                request.priority = Priority.NORMAL
                request.networkType = NetworkType.ALL
                // Extras come from the child itself, so each request describes its own item rather
                // than the parent post.
                request.extras = buildEventParams(draftStory.children()!![i], true)
                request.groupId = 2
                // Tagging with the parent story id puts every child of one post under the same
                // tag.
                request.tag = draftStory.id
                requestList.add(request)
                // Records stay in memory until the DownloadItem is inserted; its returned id then
                // becomes each record's downloadId.
                records.add(
                    MediaRecord(
                        0L,
                        draftStory.children()!![i]?.url(),
                        file.toString(),
                        draftStory.children()!![i]?.mediaType(),
                        request.id
                    )
                )
            }
        else {
            val fileName = FilenameUtils.getName(URL(draftStory.url()).path)
            val file: Uri?
            if (draftStory.isVideo == true) {
                val picturesDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                val path = picturesDir?.path + "/instasaver/" + fileName
                file = createVideoUri(fileName, path)
            } else {
                val picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val path = picturesDir?.path + "/instasaver/" + fileName
                file = createImageUri(fileName, path)
            }
            // Single-item post: one request and one record, built the same way as a sidecar child.
            val request = Request(draftStory.url()!!, file!!)
            request.priority = Priority.NORMAL
            request.networkType = NetworkType.ALL
            request.extras = buildEventParams(draftStory, true)
            request.groupId = 2
            request.tag = draftStory.id
            requestList.add(request)
            records.add(
                MediaRecord(
                    0L,
                    draftStory.url(),
                    file.toString(),
                    draftStory.mediaType(),
                    request.id
                )
            )
        }
        // The guid is added once all requests exist, so the thumbnail and every media request
        // carry the same value, while the story details already in the extras are kept.
        for (request in requestList)
            request.extras = request.extras.toMutableExtras().apply { putString("guid", groupId.toString()) }
        downloadQueue?.enqueueRequests(requestList, groupId.toString())
        // Snackbar.make throws when it finds no suitable parent view, for example when the layout
        // has no nav_host_fragment, so the catch falls back to a Toast.
        try {
            if (storyThumbRequestView != null)
                Snackbar.make(storyThumbRequestView, "Download started", Snackbar.LENGTH_LONG).show()
            else
                Snackbar.make(findViewById(R.id.nav_host_fragment), "Download started", Snackbar.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show()
        }
        // The DownloadItem is inserted first because its returned id must be written into every
        // record before they are inserted.
        GlobalScope.launch {
            val result = database?.storyDao()?.insertDownload(downloadItem)
            for (record in records) record.downloadId = result
            database?.storyDao()?.insertMediaRecords(records)
        }
    }

    /**
     * Adds only the story fields that are not null, so readers must treat any of those keys as
     * possibly absent; isMainFile is always set.
     */
    private fun buildEventParams(story: StoryItem?, isMainFile: Boolean): Extras = MutableExtras().apply {
        story?.thumbnailPath()?.let { putString("thumbnailPath", it) }
        story?.mediaType()?.let { putString("storyType", it) }
        story?.userPk()?.let { putString("userPk", it) }
        story?.username()?.let { putString("username", it) }
        story?.fullName()?.let { putString("full_name", it) }
        story?.id?.let { putString("pk", it) }
        putBoolean("isMainFile", isMainFile)
    }

    fun shareImage(uri: Uri?, toInstagram: Boolean, text: String?) {
        var image = uri
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            image = FileProvider.getUriForFile(this, "$packageName.provider", File(uri?.path!!))
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        if (text != null) shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        shareIntent.putExtra(Intent.EXTRA_STREAM, image)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (toInstagram) {
            shareIntent.setPackage("com.instagram.android")
        }
        startActivity(Intent.createChooser(shareIntent, "Share to"))
    }

    fun setDownloadRequestView(view: View?) {
    }

    /**
     * Chooses the url to look up: the post's own url, or for a GraphSidecar the child at pos. If a
     * group 2 download has that url, its file is shared as a video for GraphVideo, GraphStoryVideo
     * or a video child, and as an image otherwise. If not, the item is queued and the post is
     * downloaded. Example: pos 1 of a three-child sidecar checks child 1's url; if none matches,
     * all three children are downloaded, but only child 1 is queued for sharing.
     */
    fun sharePost(it: StoryItem?, toInstagram: Boolean = false, pos: Int = 0, view: View? = null) {
        var draftUrl: String? = it?.url()
        if (it?.mediaType() == "GraphSidecar") {
            draftUrl = it.children()?.get(pos)?.url()
        }

        checkStoryExists(draftUrl) { exists, download ->
            if (exists) {
                when {
                    (it?.mediaType() == "GraphVideo" || it?.mediaType() == "GraphStoryVideo") -> shareVideo(
                        download?.fileUri,
                        toInstagram,
                        it.caption()
                    )
                    (it?.mediaType() == "GraphSidecar") -> if (it.children()?.get(pos)?.isVideo!!)
                        shareVideo(
                            download?.fileUri,
                            toInstagram,
                            it.caption()
                        )
                    else
                        shareImage(download?.fileUri, toInstagram, it.caption())
                    else -> shareImage(download?.fileUri, toInstagram, it?.caption())
                }
            } else {
                if (it?.mediaType() == "GraphSidecar") {
                    StoryDownloader.pendingStories.add(it.children()?.get(pos))
                } else StoryDownloader.pendingStories.add(it)
                // One flag for the whole list, so each call overwrites the choice of the previous
                // one.
                StoryDownloader.pendingToInstagram = toInstagram
                downloadFile(it, true, view)
            }
        }
    }

    /**
     * Not cancelable, so the dialog closes only through the OK button, which dismisses it and does
     * nothing more.
     */
    fun showAlert(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.alert_message_ok), NoOpClickListener)
        builder.show()
    }

}
