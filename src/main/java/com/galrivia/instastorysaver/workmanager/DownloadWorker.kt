/*
 * A background job downloads a queued list of saved posts and stories. doWork reads the StoryItem
 * array stored under "PostsForDownload" and skips any item whose media URL already matches a Fetch
 * download in group 2. Items that carry a story URL are reloaded through FeedRepository first. For
 * each remaining item, Fetch requests are enqueued and a DownloadItem row plus its MediaRecord
 * rows are written to the Room database. The client, preferences, cookies and database are set up
 * in that order before the loop, because loadCookies reads preferences and downloadItem writes
 * through the client and the database.
 */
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
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.MutableExtras
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import okhttp3.OkHttpClient
import org.apache.commons.io.FilenameUtils
import java.net.URL
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DownloadWorker(private val appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    /**
     * Stays null until initClient runs at the start of doWork; every later use goes through a safe
     * call.
     */
    private var client: Fetch? = null
    private val instagramClient: FeedRepository? = FeedRepository(appContext)
    /**
     * preferences and database are assigned in doWork, so no helper may be called before doWork
     * has set them.
     */
    private var preferences: FileSaveListener? = null
    private var database: StorySaverDatabase? = null


    override suspend fun doWork(): Result {

        initClient()
        preferences = SharedPreferenceStore(appContext)
        loadCookies()
        database = Room.databaseBuilder(appContext, StorySaverDatabase::class.java, "story-saver-db")
            .build()

        // A missing key yields null, so nothing is downloaded, but the key is still removed below.
        val postsForDownload = preferences?.getArray("PostsForDownload", Array<StoryItem>::class.java, null)
        if(postsForDownload != null) {
            postsForDownload.forEach {
                //check if downloaded
                if(!isPostListed(it.mediaUrl)){
                    // Items without a story URL are downloaded as stored; the others are first
                    // reloaded, and the returned item is the one downloaded.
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
        // The queue is cleared even when some items were skipped, so each queued post is tried in
        // at most one run.
        preferences?.remove("PostsForDownload")
        database?.close()
        return Result.success()

    }

    private fun initClient() {
        val clientConfig = OkHttpClient.Builder().build()
        val okHttpDownloader = OkHttpDownloader(clientConfig)
        val configBuilder = FetchConfiguration.Builder(appContext)
        // At most three transfers run at once; the namespace keeps this Fetch instance's download
        // records apart from other namespaces.
        configBuilder.setDownloadConcurrentLimit(3)
        configBuilder.setNamespace("InstaStorySaver")
        configBuilder.setHttpDownloader(okHttpDownloader)
        val downloadConfig = configBuilder.build()
        client = Fetch.Impl.getInstance(downloadConfig)
    }

    //Load cookies from shared preferences in order to fetch story using user session
    fun loadCookies() {

        val savedCookies = preferences?.getString("InstaCookies", "")
        if(!savedCookies.isNullOrEmpty()) {

            // Splitting "ds_user_id=123; sessionid=abc" gives "ds_user_id=123" and "
            // sessionid=abc"; after replace, trim removes the leading space, leaving "abc".
            val cookies = savedCookies.split(";")
            instagramClient?.setCookies(savedCookies)
            instagramClient?.setCookie(null, savedCookies)
            cookies.forEach {
                // Each cookie piece is checked in turn, so a later matching piece overwrites an
                // earlier user id or session id.
                if (it.contains("ds_user_id=")) {
                    val userId = it.replace("ds_user_id=", "").trim()
                    instagramClient?.setUserId(userId)
                } else if (it.contains("sessionid=")) {
                    val sessionId = it.replace("sessionid=", "").trim()
                    instagramClient?.setSessionId(sessionId)
                }
            }
        }
    }

    private suspend fun isPostListed(postUrl: String?): Boolean {

        // The coroutine resumes only from inside the Fetch callback, after every download in group
        // 2 has been compared with postUrl.
        return suspendCoroutine { continuation ->
            var fileExits = false
            client?.getDownloadsInGroup(2, object : Func<List<Download>> {
                override fun call(downloads: List<Download>) {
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

    /**
     * Always returns true. It queues one thumbnail request in group 1 and one media request in
     * group 0 for each child of a "GraphSidecar" item, or a single one otherwise. It enqueues them
     * all and then records the download in the database.
     */
    private fun downloadItem(item: StoryItem?): Boolean {

            val uuid = UUID.randomUUID() //to identify download groups
            val requests: MutableList<Request> = mutableListOf() //download requests
            val localmedias: MutableList<MediaRecord> = mutableListOf() //saved in database
            var downloadId : Long? = null

            //Download Thumbnail
            val thumbUrl = URL(item?.thumbnailUrl)
            val thumbFile = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path + "/instasaver/thumb_${FilenameUtils.getName(thumbUrl.path)}"
            val downloadThumb = Request(item?.thumbnailUrl!!, thumbFile)
            downloadThumb.priority = Priority.HIGH
            downloadThumb.networkType = NetworkType.ALL
            downloadThumb.groupId = 1
            requests.add(downloadThumb)
            // The request's id is stored as download_id so the database row can be matched to its
            // Fetch download.
            val thumbId = downloadThumb.id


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

            if (item.storyType == "GraphSidecar") {

                // Each child gets its own file and extras built from the child. All children carry
                // the parent's id as the tag, so their results can be grouped under one post.
                for (i in 0 until item.children?.size!!) {
                    val mediaUrl = item.children?.get(i)?.mediaUrl
                    val url = URL(mediaUrl)
                    val file = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path + "/instasaver/${FilenameUtils.getName(url.path)}"
                    val downloadItem = Request(mediaUrl!!, file)
                    downloadItem.priority = Priority.NORMAL
                    downloadItem.networkType = NetworkType.ALL
                    downloadItem.extras = buildExtras(item.children?.get(i))
                    downloadItem.groupId = 0
                    //Identify all child item results by parent id
                    downloadItem.tag = item.id

                    requests.add(downloadItem)

                    //save as local media
                    val id = downloadItem.id
                    // downloadId is left unset here and filled in once the DownloadItem row has
                    // been inserted.
                    localmedias.add(MediaRecord(0L, mediaUrl, file, item.children?.get(i)?.storyType, id))
                }
            } else {
                val mediaUrl = item.mediaUrl
                val url = URL(mediaUrl)
                val file = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path + "/instasaver/${FilenameUtils.getName(url.path)}"
                val downloadItem = Request(mediaUrl!!, file)
                downloadItem.priority = Priority.NORMAL
                downloadItem.networkType = NetworkType.ALL
                downloadItem.extras = buildExtras(item)
                downloadItem.groupId = 0
                downloadItem.tag = item.id
                requests.add(downloadItem)

                //save as local media
                val id = downloadItem.id
                localmedias.add(MediaRecord(0L, mediaUrl, file, item.storyType, id))
            }

            // Every request of this item, the thumbnail included, shares one random guid in its
            // extras, so the whole batch can be found together.
            requests.forEach {
                //Add a group id to download requests
                it.extras = it.extras.toMutableExtras().apply { putString("guid", uuid.toString()) }
            }

            // The callback only logs each request's file and error value. The database inserts
            // below do not wait for it.
            client?.enqueue(requests, object : Func<List<Pair<Request, Error>>> {
                override fun call(results: List<Pair<Request, Error>>) {
                    for (result in results) {
                        Log.d("Downloads", "${result.first.file} - ${result.second.value}")
                    }
                }
            })

            //save downloadItem to database table
            downloadId = database?.storyDao()?.insertDownload(downloadItem)
            //update local medias with downloadId
            localmedias.forEach {
                // insertDownload must run first because each MediaRecord takes the id it returns;
                // inserting the records earlier would leave their downloadId unset.
                it.downloadId = downloadId
            }
            //save localmedia to database table
            database?.storyDao()?.insertMediaRecords(localmedias)

        return true

    }

    /**
     * Only non-null fields are copied, under the keys "thumbnailPath", "storyType", "userPk",
     * "username", "full_name" and "pk". A null item yields empty extras.
     */
    private fun buildExtras(item: StoryItem?): Extras {

        val extra_data = MutableExtras()
        item?.thumbnailUrl?.let {
            extra_data.putString("thumbnailPath", it)
        }
        item?.storyType?.let {
            extra_data.putString("storyType", it)
        }

        item?.userPk?.let {
            extra_data.putString("userPk", it)
        }

        item?.username?.let {
            extra_data.putString("username", it)
        }

        item?.fullName?.let {
            extra_data.putString("full_name", it)
        }
        item?.id?.let {
            extra_data.putString("pk", it)
        }

        return extra_data
    }


}
