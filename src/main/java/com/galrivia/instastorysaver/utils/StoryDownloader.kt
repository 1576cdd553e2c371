/*
 * Downloads story files through one process-wide Fetch instance and, as its listener, finishes
 * each completed main file by clearing its pending flag or registering it in the media store.
 * initialize must run first: it builds the Fetch once, then makes the calling object the only
 * registered listener. enqueueRequests hands a batch to Fetch and records its guid, so onCompleted
 * can show one toast per batch and pass each main file's pk extra to the share callback. The
 * Fetch, the active listener, the guid list and the pending story list live in the companion
 * object and are shared by every instance.
 */
package com.galrivia.instastorysaver.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.model.StoryItem
import com.galrivia.instastorysaver.preferences.FileSaveListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import okhttp3.OkHttpClient
import org.apache.commons.io.FilenameUtils

class StoryDownloader : FetchListener {

    /**
     * Set by initialize and told the downloaded file path and new media-store URI path, on Android
     * P and older only.
     */
    private var fileSaveListener: FileSaveListener? = null
    /**
     * Set by initialize and called with the pk extra of every completed main file.
     */
    private var sharePostCallback: ((String) -> Unit)? = null
    /**
     * Both stay null until initialize; toasts use the context and media-store writes go through
     * the resolver.
     */
    private var context: Context? = null
    private var resolver: ContentResolver? = null

    companion object {

        private var fetch: Fetch? = null
        // The downloader registered as the fetch listener: the one initialized last.
        private var listener: StoryDownloader? = null
        /**
         * Returned as is by pendingStories, so every caller reads and changes this same list.
         */
        private val downloads = ArrayList<StoryItem?>()
        // The batches still waiting for their completion toast, whichever downloader enqueued them.
        private val guids = ArrayList<String>()
        /** Whether the pending stories are to be shared to the Instagram app only. */
        var pendingToInstagram = false
        /**
         * Null until the first initialize; NamespaceFetchProvider depends on it being set.
         */
        fun getFetchInstance() = fetch

        val pendingStories: ArrayList<StoryItem?> get() {
            return downloads
        }
    }

    fun initialize(context: Context, fileSaveListener: FileSaveListener?, resolver: ContentResolver, onSharePost: (String) -> Unit) {
        this.context = context
        this.resolver = resolver
        sharePostCallback = onSharePost
        this.fileSaveListener = fileSaveListener
        // Only the first call builds the instance; every call registers this object as its
        // listener in place of the one initialized before, so completions reach the newest activity.
        if (fetch == null) {
            // Three downloads run at once under a fixed namespace, using an OkHttp-backed
            // downloader.
            val client = OkHttpClient.Builder().build()
            val fetchConfiguration = FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(3)
                .setNamespace("InstaStorySaver")
                .setNotificationManager(NamespaceFetchProvider(context, context))
                .setHttpDownloader(OkHttpDownloader(client))
                .build()
            fetch = Fetch.Impl.getInstance(fetchConfiguration)
        }
        // Dropping the previous listener leaves one receiver; otherwise each older instance would
        // also toast and call its share callback for the same download.
        listener?.let { fetch?.removeListener(it) }
        listener = this
        fetch?.addListener(this)
    }

    /**
     * Only a COMPLETED download whose isMainFile extra is true is handled; all others fall into
     * the empty branch.
     */
    override fun onCompleted(download: Download) {
        Log.d("onCompleted", "onCompleted")
        when {
            download.status == Status.COMPLETED && download.extras.getBoolean("isMainFile", false) -> {
                // Newer Android versions only clear the pending flag; older ones register the file in the media store
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P &&
                    download.extras.getBoolean("isMainFile", false)) {
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.IS_PENDING, 0)
                    }
                    resolver?.update(download.fileUri, values, null, null)
                } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                    && download.extras.getBoolean("isMainFile", false)){
                    // Any path containing ".mp4" is treated as video, and everything else is
                    // stored as image/png.
                    if(download.file.contains(".mp4")){
                        val value = ContentValues(4).apply {
                            // The name is the URL's last segment, so a URL ending in
                            // "a/b/clip.mp4" gives "clip.mp4" as both display name and title.
                            put(MediaStore.Video.Media.DISPLAY_NAME, FilenameUtils.getName(download.url))
                            put(MediaStore.Video.Media.TITLE, FilenameUtils.getName(download.url))
                            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                            put(MediaStore.Video.Media.DATA, download.file)
                        }
                        // insert may return null, and the save listener is told only when both the
                        // URI and its path exist.
                        val videoUri = resolver?.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, value)
                        videoUri?.let { uri ->
                            uri.path?.let { path: String ->
                                fileSaveListener?.onFileSaved(download.file, path)
                            }
                        }
                    } else {
                        val value = ContentValues(4).apply {
                            put(
                                MediaStore.Images.Media.DISPLAY_NAME,
                                FilenameUtils.getName(download.url)
                            )
                            put(MediaStore.Images.Media.TITLE, FilenameUtils.getName(download.url))
                            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                            put(MediaStore.Images.Media.DATA, download.file)
                        }
                        val imageUri = resolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value)
                        imageUri?.let { uri ->
                            uri.path?.let { path: String ->
                                fileSaveListener?.onFileSaved(download.file, path)
                            }
                        }
                    }
                }
                // A missing guid extra reads as an empty string. The first main file of a batch
                // to complete shows the toast and takes the batch off the list.
                val guid = download.request.extras.getString("guid", "")
                val list = guids.filter { it == guid }
                // remove drops one occurrence, so a guid enqueued twice still matches a second
                // completion and shows a second toast.
                if (list.isNotEmpty()) {
                    Toast.makeText(context, context?.getString(R.string.download_completed), Toast.LENGTH_SHORT).show()
                    guids.remove(guid)
                }
                // Runs for every main file in a batch, not only the first; a missing pk extra
                // passes an empty string.
                sharePostCallback?.let { it(download.extras.getString("pk", "")) }
            }
            else -> {
            }
        }
    }

    /**
     * Returns the same shared instance as getFetchInstance.
     */
    fun getFetch(): Fetch? {
        return fetch
    }


    /**
     * Call after initialize; every request given with one guid shares a single completion toast,
     * and DownloadLogger logs any enqueue errors.
     */
    fun enqueueRequests(requests: List<Request>, guid: String) {
        fetch?.enqueue(requests, DownloadLogger)
        guids.add(guid)
    }

    /**
     * Shows the error's value for each failed download through the current listener's context.
     */
    override fun onError(download: Download, error: Error, throwable: Throwable?) {
        Toast.makeText(context, "Download error: " + error.value, Toast.LENGTH_SHORT).show()
    }

    /**
     * The remaining FetchListener callbacks do nothing; only completions and errors are acted on.
     */
    override fun onAdded(download: Download) {

    }

    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {

    }

    override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {

    }

    override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {

    }

    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {

    }

    override fun onWaitingNetwork(download: Download) {

    }

    override fun onPaused(download: Download) {

    }

    override fun onResumed(download: Download) {

    }

    override fun onCancelled(download: Download) {

    }

    override fun onRemoved(download: Download) {

    }

    override fun onDeleted(download: Download) {

    }

}
