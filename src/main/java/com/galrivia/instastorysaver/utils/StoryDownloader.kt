package com.galrivia.instastorysaver.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.models.StoryItem
import com.galrivia.instastorysaver.interfaces.FileSaveListener
import f.b.a.b
import f.b.a.f_2
import f.b.a.g_2
import f.b.a.h_2
import f.b.a.t
import f.b.a.v
import g.y

class StoryDownloader : f.b.a.n {

    private var fileSaveListener: FileSaveListener? = null
    private var sharePostCallback: ((String) -> Unit)? = null
    private var context: Context? = null
    private var guids = ArrayList<String>()
    private var resolver: ContentResolver? = null

    companion object {

        /**
         * Shared by every StoryDownloader; built once by the first initialize call and never
         * cleared here.
         */
        private var fetch: g_2? = null
        private val downloads = ArrayList<StoryItem>()
        fun getFetchInstance() = fetch

        /**
         * Returns the live shared list, not a copy, so changes are seen by every caller.
         */
        fun getDownloads(): ArrayList<StoryItem> {
            return downloads
        }
    }

    fun initialize(context: Context, fileSaveListener: FileSaveListener?, resolver: ContentResolver, onSharePost: (String) -> Unit) {
        this.context = context
        this.resolver = resolver
        sharePostCallback = onSharePost
        this.fileSaveListener = fileSaveListener
        // Only the first call builds the instance and registers this object as its listener; later
        // instances reuse it without being registered.
        if (fetch == null) {
            val client = y.a().a()
            val fetchConfiguration = h_2.a(context)
                .a(3)
                .a("InstaStorySaver")
                .a(NamespaceFetchProvider(context, context))
                .a(f.b.c.a(client))
                .a()
            fetch = g_2.a_4.a(fetchConfiguration)
            fetch?.b(this)
        }
    }

    override fun h(download: b) {
        Log.d("onCompleted", "onCompleted")
        when {
            // Handles only completed downloads whose isMainFile extra is true; every other status
            // or file is ignored.
            download.status == v.COMPLETED && download.extras.a("isMainFile", false) -> {
                // Newer Android versions only clear the pending flag; older ones register the file in the media store
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P &&
                    download.extras.a("isMainFile", false)) {
                    // On API 29 and up, clearing IS_PENDING makes the entry visible to other apps.
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.IS_PENDING, 0)
                    }
                    resolver?.update(download.k(), values, null, null)
                } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                    && download.extras.a("isMainFile", false)){
                    // Matches .mp4 anywhere in the path; every other file is registered as
                    // image/png.
                    if(download.file.contains(".mp4")){
                        val value = ContentValues(4).apply {
                            put(MediaStore.Video.Media.DISPLAY_NAME, org.apache.commons.io.a.b(download.url))
                            put(MediaStore.Video.Media.TITLE, org.apache.commons.io.a.b(download.url))
                            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                            put(MediaStore.Video.Media.DATA, download.file)
                        }
                        val videoUri = resolver?.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, value)
                        // The listener hears of the save only when insert returns a URI with a
                        // path; the API 29+ branch never calls it.
                        videoUri?.let { it1 ->
                            it1.path?.let { path: String ->
                                fileSaveListener?.onFileSaved(download.file, path)
                            }
                        }
                    } else {
                        val PendingImageCollection = ContentValues(4).apply {
                            put(
                                MediaStore.Images.Media.DISPLAY_NAME,
                                org.apache.commons.io.a.b(download.url)
                            )
                            put(MediaStore.Images.Media.TITLE, org.apache.commons.io.a.b(download.url))
                            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                            put(MediaStore.Images.Media.DATA, download.file)
                        }
                        val imageUri = resolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PendingImageCollection)
                        imageUri?.let { it1 ->
                            it1.path?.let { path: String ->
                                fileSaveListener?.onFileSaved(download.file, path)
                            }
                        }
                    }
                }
                // A missing guid extra reads as an empty string.
                val guid = download.a().extras.a("guid", "")
                val list = guids.filter { _it -> _it == guid }
                if (list.isEmpty()) {
                    Toast.makeText(context, context?.getString(R.string.download_completed), Toast.LENGTH_SHORT).show()
                    guids.remove(guid)
                }
                // Runs for every completed main file, passing an empty string when pk is absent.
                sharePostCallback?.let { it(download.extras.a("pk", "")) }
            }
            else -> {
            }
        }
    }

    fun getFetch(): g_2? {
        return fetch
    }


    /**
     * The guid is recorded even when the shared instance is null and nothing is enqueued.
     */
    fun enqueueRequests(requests: ArrayList<t>, guid: String) {
        fetch?.a(requests, DownloadLogger)
        guids.add(guid)
    }

    /**
     * There is no isMainFile check here, so each failing request shows its own toast.
     */
    override fun a(download: b, error: f_2, throwable: Throwable?) {
        Toast.makeText(context, "Download error: " + error.m(), Toast.LENGTH_SHORT).show()
    }

    override fun a(download: b) {

    }

    override fun a(download: b, downloaded: Long, total: Long) {

    }

    override fun a(download: b, downloadBlock: f.b.b.c, totalBlocks: Int) {

    }

    override fun a(download: b, downloadBlocks: List<f.b.b.c>, totalBlocks: Int) {

    }

    override fun a(download: b, enqueued: Boolean) {

    }

    override fun b(download: b) {

    }

    override fun c(download: b) {

    }

    override fun d(download: b) {

    }

    override fun e(download: b) {

    }

    override fun f(download: b) {

    }

    override fun g(download: b) {

    }

}
