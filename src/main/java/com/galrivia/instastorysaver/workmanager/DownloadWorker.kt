package com.galrivia.instastorysaver.workmanager

import android.content.Context
import android.os.Environment
import android.util.Log
import androidx.room.Room
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.galrivia.instastorysaver.database.DownloadItem
import com.galrivia.instastorysaver.database.MediaRecord
import com.galrivia.instastorysaver.database.StorySaverDatabase
import com.galrivia.instastorysaver.model.StoryItem
import com.galrivia.instastorysaver.preferences.FileSaveListener
import com.galrivia.instastorysaver.preferences.SharedPreferenceStore
import com.galrivia.instastorysaver.utils.FeedRepository
import f.b.a.b
import f.b.a.f_2
import f.b.a.g_2
import f.b.a.h_2
import f.b.a.q
import f.b.a.r
import f.b.a.t
import f.b.b.n
import f.b.b.s
import g.y
import java.net.URL
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DownloadWorker(private val appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    private var client: g_2? = null
    private val instagramClient: FeedRepository? = FeedRepository(appContext)
    private var preferences: FileSaveListener? = null
    private var database: StorySaverDatabase? = null


    /**
     * Entries whose mediaUrl already matches a tracked download are skipped. Entries with a
     * storyUrl are re-fetched before download. The queue key is removed afterwards and the result
     * is always success.
     */
    override suspend fun doWork(): Result {

        initClient()
        // preferences must be assigned before loadCookies, which reads the saved cookies through
        // it; otherwise no session is loaded.
        preferences = SharedPreferenceStore(appContext)
        loadCookies()
        database = Room.databaseBuilder(appContext, StorySaverDatabase::class.java, "story-saver-db")
            .build()

        // Null when nothing is queued; the key is still removed below.
        val postsForDownload = preferences?.getArray("PostsForDownload", Array<StoryItem>::class.java, null)
        if(postsForDownload != null) {
            postsForDownload.forEach {
                //check if downloaded
                if(!isPostListed(it.mediaUrl)){
                    if(it.storyUrl.isNullOrEmpty()){
                            downloadItem(it)
                    }
                    else {
                        val item = fetchStory(it)
                        downloadItem(item)
                    }
                }
            }
        }
        preferences?.remove("PostsForDownload")
        return Result.success()

    }

    private fun initClient() {
        val clientConfig = y.a().a()
        val okHttpDownloader = f.b.c.a(clientConfig)
        val configBuilder = h_2.a(appContext)
        configBuilder.a(3)
        configBuilder.a("InstaStorySaver")
        configBuilder.a(okHttpDownloader)
        val downloadConfig = configBuilder.a()
        client = g_2.a_4.a(downloadConfig)
    }

    //Load cookies from shared preferences in order to fetch story using user session
    fun loadCookies() {

        // Example: "ds_user_id=123; sessionid=abc" gives user id "123" and session id "abc". A
        // missing or empty value loads nothing.
        val savedCookies = preferences?.getString("InstaCookies", "")
        if(!savedCookies.isNullOrEmpty()) {

            val cookies = savedCookies.split(";")
            instagramClient?.saveCookies(savedCookies)
            instagramClient?.addCookies(null, savedCookies)
            cookies.forEach {
                if (it.contains("ds_user_id=")) {
                    val userId = it.replace("ds_user_id=", "").trim()
                    instagramClient?.saveUserId(userId)
                } else if (it.contains("sessionid=")) {
                    val sessionId = it.replace("sessionid=", "").trim()
                    instagramClient?.saveSessionId(sessionId)
                }
            }
        }
    }

    private suspend fun isPostListed(postUrl: String?): Boolean {

        // Needs initClient to have set client first; with client null the callback never runs and
        // this never resumes.
        return suspendCoroutine { continuation ->
            var fileExits = false
            client?.a(2, object : n<List<b>> {
                override fun a(downloads: List<b>) {
                    downloads.forEach {
                        if (it.url == postUrl) {
                            fileExits = true
                        }
                    }
                    continuation.resume(fileExits)
                }
            })

        }



    }

    private suspend fun fetchStory(item: StoryItem?) : StoryItem? {

        val storyItem = instagramClient?.loadStory(item?.storyUrl)
        return storyItem

    }

    private fun downloadItem(item: StoryItem?): Boolean {

            // Shared by every request of this post, stored below as "guid" so they can be grouped.
            val uuid = UUID.randomUUID() //to identify download groups
            val requests: MutableList<t> = mutableListOf() //download requests
            val localmedias: MutableList<MediaRecord> = mutableListOf() //saved in database
            var downloadId : Long? = null

            //Download Thumbnail
            val thumbUrl = URL(item?.thumbnailUrl)
            // The "thumb_" prefix keeps the thumbnail path apart from a media file built from the
            // same URL path.
            val thumbFile = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path + "/instasaver/thumb_${org.apache.commons.io.a.b(thumbUrl.path)}"
            val downloadThumb = t(item?.thumbnailUrl!!, thumbFile)
            downloadThumb.a(r.HIGH)
            downloadThumb.a(q.ALL)
            downloadThumb.b(1)
            requests.add(downloadThumb)
            val thumbId = downloadThumb.id


            // The row points at the thumbnail file and its request id; the media files are tracked
            // as MediaRecord rows.
            var downloadItem = DownloadItem(userpk = item.userPk,
                username = item.username,
                full_name = item.fullName,
                media_type = item.mediaType,
                item_pk = item.id,
                item_url = item.thumbnailUrl,
                local_path = thumbFile,
                download_id = thumbId,
                taken_at = item.takenAt,
                type = item.storyType,
                media_type_int = item.mediaTypeInt)

            // A "GraphSidecar" post gets one request per child. Every child is tagged with the
            // parent id.
            if (item.storyType == "GraphSidecar") {

                for (i in 0 until item.children?.size!!) {
                    val mediaUrl = item.children?.get(i)?.mediaUrl
                    val url = URL(mediaUrl)
                    val file = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path + "/instasaver/${org.apache.commons.io.a.b(url.path)}"
                    val downloadItem = t(mediaUrl!!, file)
                    downloadItem.a(r.NORMAL)
                    downloadItem.a(q.ALL)
                    downloadItem.a(buildExtras(item.children?.get(i)))
                    downloadItem.b(0)
                    //Identify all child item results by parent id
                    downloadItem.a(item.id)

                    requests.add(downloadItem)

                    //save as local media
                    val id = downloadItem.id
                    localmedias.add(MediaRecord(0L, mediaUrl, file, item.children?.get(i)?.storyType, id))
                }
            } else {
                val mediaUrl = item.mediaUrl
                val url = URL(mediaUrl)
                val file = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path + "/instasaver/${org.apache.commons.io.a.b(url.path)}"
                val downloadItem = t(mediaUrl!!, file)
                downloadItem.a(r.NORMAL)
                downloadItem.a(q.ALL)
                downloadItem.a(buildExtras(item))
                downloadItem.b(0)
                downloadItem.a(item.id)
                requests.add(downloadItem)

                //save as local media
                val id = downloadItem.id
                localmedias.add(MediaRecord(0L, mediaUrl, file, item.storyType, id))
            }

            requests.forEach {
                //Add a group id to download requests
                it.extras.w().b("guid", uuid.toString())
            }

            // Results only reach the log; the rows below are written without waiting for the
            // downloads to finish.
            client?.a(requests, object : n<List<Pair<t, f_2>>> {
                override fun a(results: List<Pair<t, f_2>>) {
                    for (result in results) {
                        Log.d("Downloads", "${result.first.file} - ${result.second.m()}")
                    }
                }
            })

            //save downloadItem to database table
            downloadId = database?.downloadDao()?.insert(downloadItem)
            //update local medias with downloadId
            localmedias.forEach {
                it.downloadId = downloadId
            }
            //save localmedia to database table
            database?.downloadDao()?.insertAll(localmedias)

        // Always true; doWork ignores this value.
        return true

    }

    /**
     * Only non-null fields are added, so absent keys mean the field was null.
     */
    private fun buildExtras(item: StoryItem?): f.b.b.f_2 {

        val extra_data = s()
        item?.thumbnailUrl?.let {
            extra_data.b("thumbnailPath", it)
        }
        item?.storyType?.let {
            extra_data.b("storyType", it)
        }

        item?.userPk?.let {
            extra_data.b("userPk", it)
        }

        item?.username?.let {
            extra_data.b("username", it)
        }

        item?.fullName?.let {
            extra_data.b("full_name", it)
        }
        item?.id?.let {
            extra_data.b("pk", it)
        }

        return extra_data
    }


}
