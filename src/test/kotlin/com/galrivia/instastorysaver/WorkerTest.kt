/*
 * Runs DownloadWorker end to end under Robolectric. First, one feed post is downloaded through the
 * UI. Then two feed posts and a story are written as JSON into the PostsForDownload setting.
 * WorkManager is set up again with an executor that runs work at once, the worker is enqueued and
 * polled until SUCCEEDED. Finally the test checks that the setting was emptied, which entries were
 * stored in which order, and that each new file holds exactly the bytes served.
 */
package com.galrivia.instastorysaver

import android.os.Environment
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.galrivia.instastorysaver.DownloadKit.IMAGE
import com.galrivia.instastorysaver.DownloadKit.awaitDownload
import com.galrivia.instastorysaver.DownloadKit.click
import com.galrivia.instastorysaver.DownloadKit.entries
import com.galrivia.instastorysaver.DownloadKit.feedRow
import com.galrivia.instastorysaver.DownloadKit.mediaStore
import com.galrivia.instastorysaver.DownloadKit.offMain
import com.galrivia.instastorysaver.model.StoryItem
import com.galrivia.instastorysaver.workmanager.DownloadWorker
import com.google.gson.Gson
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class WorkerTest : AppTestBase() {

    @Test
    fun workerDownloadsStoredPostsAndStoriesSkipsListedOnesAndClearsTheKey() {
        val media = mediaStore()
        val main = signIn()
        feedRow(main, 0).click(R.id.img_download)
        awaitDownload(main, IMAGE, media)
        val feed = offMain { main.sessionManager!!.getPage()!!.items!! }
        // The story is given only by its URL on the test service.
        val story = StoryItem().apply { storyUrl = service.baseUrl + "stories/alice/3300000000000007002/" }
        settings.put("PostsForDownload", Gson().toJson(listOf(feed[0], feed[1], story)))

        // WorkManager for this app, running work at once (work-testing is not on the registry)
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            // WorkManager.initialize throws if an instance already exists, so both static
            // instances are cleared by reflection first.
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // The executor runs each task on the calling thread as soon as it is handed over.
        WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.setDefaultProcessName(app.packageName).build())
        val work = OneTimeWorkRequest.from(DownloadWorker::class.java)
        WorkManager.getInstance(app).enqueue(work)
        waitUntil("worker") { WorkManager.getInstance(app).getWorkInfoById(work.id).get()?.state == WorkInfo.State.SUCCEEDED }

        assertEquals("", settings.get("PostsForDownload", ""))
        val entries = main.entries()
        // There are three entries, not four: feed[0], already downloaded as IMAGE, is skipped. The
        // story comes first, then feed[1], then the earlier download.
        assertEquals(listOf("3300000000000007002", "3300000000000000201", IMAGE), entries.map { it.download.item_pk!!.substringBefore('_') })
        assertEquals("GraphStoryVideo", entries[0].download.type)
        val dir = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.path + "/instasaver"
        for (entry in entries.take(2)) {
            // Only the two entries the worker added are compared with the bytes served at their
            // remoteUrl.
            val served = URL(entry.media[0].remoteUrl).readBytes()
            val file = File(entry.media[0].url!!)
            assertEquals(dir, file.parent)
            // The file's length is awaited before its contents are compared.
            waitUntil("file of ${entry.download.item_pk}") { file.length() == served.size.toLong() }
            assertArrayEquals(served, file.readBytes())
        }
    }
}
