/*
 * Drives the feed's download and share buttons end to end under Robolectric and checks what
 * reaches the media provider, the Room database and the download library's records. DownloadKit
 * holds the shared helpers: a content provider under the "media" authority that records every
 * insert and routes written bytes to temp files, a runner that moves database reads off the main
 * thread, and polling waits that return the stored entry or the chooser's inner intent. Each test
 * registers the provider before any download starts, and awaitDownload then relies on the
 * provider's IS_PENDING values to tell when a post is finished.
 */
package com.galrivia.instastorysaver

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galrivia.instastorysaver.DownloadKit.IMAGE
import com.galrivia.instastorysaver.DownloadKit.SIDECAR
import com.galrivia.instastorysaver.DownloadKit.VIDEO
import com.galrivia.instastorysaver.DownloadKit.awaitChooser
import com.galrivia.instastorysaver.DownloadKit.awaitDownload
import com.galrivia.instastorysaver.DownloadKit.click
import com.galrivia.instastorysaver.DownloadKit.entries
import com.galrivia.instastorysaver.DownloadKit.feedRow
import com.galrivia.instastorysaver.DownloadKit.lastToast
import com.galrivia.instastorysaver.DownloadKit.mediaStore
import com.galrivia.instastorysaver.DownloadKit.stream
import com.galrivia.instastorysaver.database.StoryEntry
import com.galrivia.instastorysaver.utils.StoryDownloader
import com.tonyodev.fetch2.Download
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Proxy
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Helpers of the download tests (DownloadTest, DownloadsScreenTest, WorkerTest). */
object DownloadKit {
    /** Plays the MediaStore ("media" authority): rows and their files, kept in a temp dir. */
    class MediaStoreStandIn : ContentProvider() {
        /**
         * Current row values keyed by the URI string that insert returned; update merges into them
         * and delete drops them, so a missing key means the row was deleted.
         */
        val rows = ConcurrentHashMap<String, ContentValues>()
        /**
         * A copy of each row as first inserted, never touched by update or delete, so a test can
         * still see the initial IS_PENDING flag after the app has cleared it.
         */
        val inserted = ConcurrentHashMap<String, ContentValues>()
        /**
         * createTempFile yields a unique name; deleting that file and making a directory of the
         * same name gives a fresh folder for each provider instance.
         */
        private val dir = File.createTempFile("media", "").apply { delete(); mkdirs() }
        /**
         * Row ids start at 1 and grow by one per insert; the counter is read and incremented only
         * inside the synchronized insert.
         */
        private var next = 1L
        fun file(uri: String) = File(dir, uri.substringAfter("://").replace('/', '_'))
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        /**
         * No cursor is ever offered; tests inspect rows through the maps above.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        // what is written to an entry goes to its file (a ParcelFileDescriptor can't be closed here)
        @Synchronized
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, next++).also {
            // Two separate ContentValues copies, so a later update changes rows but leaves
            // inserted as it was.
            rows[it.toString()] = ContentValues(values)
            inserted[it.toString()] = ContentValues(values)
            // From now on Robolectric's resolver opens this file whenever the app asks for an
            // output stream on the new URI, which lets the tests compare the written bytes with
            // the server's.
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file(it.toString())) }
        }
        /**
         * Returns 1 when the row exists and the values were merged into it, and 0 for an unknown
         * URI such as one already deleted.
         */
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?): Int =
            rows[uri.toString()]?.let { it.putAll(values); 1 } ?: 0
        /**
         * Removing a row also deletes its backing file; an unknown URI returns 0 and leaves files
         * alone.
         */
        override fun delete(uri: Uri, s: String?, a: Array<String>?): Int =
            rows.remove(uri.toString())?.let { file(uri.toString()).delete(); 1 } ?: 0
        /**
         * Null for a URI with no row, or for a row without IS_PENDING; 0 means the app finished
         * writing and cleared the flag.
         */
        fun pending(uri: String?) = rows[uri]?.getAsInteger(MediaStore.MediaColumns.IS_PENDING)
    }

    /**
     * Registers a new provider instance for this test under the MediaStore authority, so the app's
     * media URIs resolve to it.
     */
    fun mediaStore(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")

    /**
     * Runs f on a fresh thread and waits for it, so Room queries, which by default refuse the main
     * thread, can be made from a test; runCatching captures any exception and getOrThrow rethrows
     * it on the caller's thread.
     */
    fun <T> offMain(f: () -> T): T {
        var r: Result<T>? = null
        // join makes the write to r visible to this thread before r is read.
        thread { r = runCatching(f) }.join()
        return r!!.getOrThrow()
    }

    /**
     * Loads every download row, then the full entry with its media by id; ids whose getEntry
     * returns null are dropped.
     */
    fun BaseActivity.entries(): List<StoryEntry> = offMain {
        database!!.storyDao().let { dao -> dao.getAllDownloads().mapNotNull { dao.getEntry(it.id) } }
    }

    /**
     * Matches on a prefix of item_pk and returns the first match, or null when nothing matches.
     */
    fun BaseActivity.entry(pk: String) = entries().firstOrNull { it.download.item_pk?.startsWith(pk) == true }

    /** The feed row at [pos] (scrolled into view, later pages loaded as the list asks for them). */
    fun AppTestBase.feedRow(main: MainActivity, pos: Int): View {
        var row: View? = null
        waitUntil("feed row $pos") {
            val list = main.findViewById<RecyclerView>(R.id.userListRecyclerView)
            // Scrolls only once the adapter holds enough items; until then the wait keeps polling
            // while the list's own paging brings later pages in.
            if (list != null && list.adapter!!.itemCount > pos) list.scrollToPosition(pos)
            // A holder is accepted only if it has the download button, so a loader row sitting at
            // that position is skipped.
            row = list?.findViewHolderForAdapterPosition(pos)?.itemView?.takeIf { it.findViewById<View>(R.id.img_download) != null }
            row != null
        }
        return row!!
    }

    /** Waits until the post's rows are stored and every media entry left the pending state. */
    fun AppTestBase.awaitDownload(activity: BaseActivity, pk: String, media: MediaStoreStandIn): StoryEntry {
        var entry: StoryEntry? = null
        waitUntil("download of $pk") {
            entry = activity.entry(pk)
            // Done only when the entry has at least one media record and every record's row has
            // IS_PENDING 0; a missing row gives null, which also keeps the wait going.
            entry?.media?.let { list -> list.isNotEmpty() && list.all { media.pending(it.url) == 0 } } == true
        }
        return entry!!
    }

    /** Waits for the share chooser and returns the intent it offers. */
    fun AppTestBase.awaitChooser(activity: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity consumes the intent, so each chooser is read once and a later call
        // waits for the next one.
        waitUntil("chooser") { next = shadowOf(activity).nextStartedActivity; next != null }
        assertEquals(Intent.ACTION_CHOOSER, next!!.action)
        // Checks that the outer intent is a chooser, then returns the SEND intent inside it.
        return next!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also { assertEquals(Intent.ACTION_SEND, it.action) }
    }

    fun Intent.stream() = getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()

    fun View.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Text of the latest toast since the last ShadowToast.reset, or null if none was shown.
     */
    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Keys of the three posts the download tests use: an image at feed position 0, a video at 3
     * and a sidecar at 5.
     */
    const val IMAGE = "3300000000000000101"
    const val VIDEO = "3300000000000000102"
    const val SIDECAR = "3300000000000000103"
}

class DownloadTest : AppTestBase() {

    /**
     * Downloads each kind of post and checks the thumbnail and media bytes against the server,
     * then checks that a repeat tap, and a tap after a simulated restart, both warn instead of
     * storing again.
     */
    @Test
    fun feedDownloadsImageVideoAndSidecarOnceEvenAfterRestart() {
        val media = mediaStore()
        val main = signIn()
        // Each pass resets the toasts so that the count below covers only that post.
        for ((pos, pk) in listOf(0 to IMAGE, 3 to VIDEO, 5 to SIDECAR)) {
            ShadowToast.reset()
            feedRow(main, pos).click(R.id.img_download)
            val entry = awaitDownload(main, pk, media)
            assertEquals(app.getString(R.string.download_completed), lastToast())
            // one toast for the post, however many files it has
            assertEquals(1, ShadowToast.shownToastCount())
            val thumb = File(entry.download.local_path!!)
            // Thumbnails are kept under instasaver_thumb in the app's external Downloads
            // directory.
            assertEquals(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.path + "/instasaver_thumb", thumb.parent)
            // The thumbnail file may appear after the media rows are published, so it has its own
            // wait.
            waitUntil("thumbnail") { thumb.exists() }
            assertArrayEquals(URL(entry.download.item_url).readBytes(), thumb.readBytes())
            for (m in entry.media) {
                // Every media row was first inserted with IS_PENDING 1 and cleared later, as
                // awaitDownload already saw 0.
                assertEquals(1, media.inserted[m.url]!!.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
                assertArrayEquals(URL(m.remoteUrl).readBytes(), media.file(m.url!!).readBytes())
            }
            // A sidecar stores one media record per child, three here; the other posts store one.
            assertEquals(if (pk == SIDECAR) 3 else 1, entry.media.size)
        }
        val entries = main.entries()
        // Entries come newest first, so the sidecar, downloaded last, leads the list.
        assertEquals(listOf("GraphSidecar", "GraphVideo", "GraphImage"), entries.map { it.download.type })
        // The video's media row sits under the video collection of external_primary.
        assertTrue(entries[1].media[0].url!!.startsWith(MediaStore.Video.Media.getContentUri("external_primary").toString()))
        // Each sidecar child keeps its own type: image, video, image.
        assertEquals(listOf("GraphImage", "GraphVideo", "GraphImage"), entries[0].media.map { it.type })

        // Tapping the image post again only warns, because its record already exists.
        feedRow(main, 0).click(R.id.img_download)
        waitUntil("warning") { lastToast() == app.getString(R.string.file_already_downloaded_warning) }

        // a restart: the download records are read again from filesDir
        val registry = Class.forName("com.tonyodev.fetch2.FetchRegistry")
        (registry.getDeclaredField("stores").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Nulling StoryDownloader's static fetch and listener by reflection stops the next launch
        // from reusing the instance bound to the cleared store.
        for (name in listOf("fetch", "listener")) {
            StoryDownloader::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        ShadowToast.reset()
        val again = launch(MainActivity::class.java)
        feedRow(again, 3).click(R.id.img_download)
        waitUntil("warning after restart") { lastToast() == app.getString(R.string.file_already_downloaded_warning) }
        // Still three entries, so the post tapped after the restart was not stored twice.
        assertEquals(3, again.entries().size)
    }

    /**
     * Shares and reposts a downloaded image, then shares a video that was never downloaded, which
     * must download before the chooser shows.
     */
    @Test
    fun feedSharesAndRepostsTheStoredFileAndSharesANewPostOnceDownloaded() {
        val media = mediaStore()
        val main = signIn()
        feedRow(main, 0).click(R.id.img_download)
        val image = awaitDownload(main, IMAGE, media)
        feedRow(main, 0).click(R.id.img_share)
        val share = awaitChooser(main)
        // The share streams the MediaStore URI recorded for the image and carries the caption as
        // text.
        assertEquals(image.media[0].url, share.stream())
        assertEquals("Sunset at the pier", share.getStringExtra(Intent.EXTRA_TEXT))
        // A plain share leaves the target open to any app; the repost below pins a package.
        assertNull(share.`package`)
        feedRow(main, 0).click(R.id.img_zf)
        assertEquals("com.instagram.android", awaitChooser(main).`package`)

        feedRow(main, 3).click(R.id.img_share)
        val later = awaitChooser(main)
        // By the time the chooser appears the video's row is already published, so sharing waited
        // for the download to finish.
        assertEquals(0, media.pending(later.stream()))
        // awaitDownload returns at once here because the entry is complete; its media URI is the
        // one that was shared.
        assertEquals(awaitDownload(main, VIDEO, media).media[0].url, later.stream())
        assertEquals("video/*", later.type)
    }

    /**
     * Checks that a sidecar share follows the page on show, and that StoryFindCallback reports the
     * last record whose URL matches.
     */
    @Test
    fun sidecarShareTakesTheShownChildAndTheLastMatchingRecordCounts() {
        val media = mediaStore()
        val main = signIn()
        feedRow(main, 5).click(R.id.img_download)
        val sidecar = awaitDownload(main, SIDECAR, media)
        for ((page, type) in listOf(1 to "video/*", 2 to "image/*")) {
            val row = feedRow(main, 5)
            // Turning to page 1, then 2, makes share pick that child and its MIME type.
            row.findViewById<ViewPager>(R.id.vp_item_feed_media).currentItem = page
            row.click(R.id.img_share)
            val share = awaitChooser(main)
            assertEquals(sidecar.media[page].url, share.stream())
            assertEquals(type, share.type)
        }
        // the row bound again (as a recycled row is) shows the first page, and that is what is shared
        main.findViewById<RecyclerView>(R.id.userListRecyclerView).bindAgain(5)
        val row = feedRow(main, 5)
        assertEquals(0, row.findViewById<ViewPager>(R.id.vp_item_feed_media).currentItem)
        row.click(R.id.img_share)
        assertEquals(sidecar.media[0].url, awaitChooser(main).stream())

        // A Download proxy in which getUrl returns url and every other call, getFile included,
        // returns file.
        fun record(url: String, file: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Download::class.java)) { _, m, _ ->
            if (m.name == "getUrl") url else file
        } as Download
        val found = ArrayList<Pair<Boolean, String?>>()
        // Two records share URL a; the callback must report the later one, file 3.
        val records = listOf(record("a", "1"), record("b", "2"), record("a", "3"))
        StoryFindCallback("a") { f, d -> found.add(f to d?.file) }.call(records)
        StoryFindCallback("c") { f, d -> found.add(f to d?.file) }.call(records)
        // A URL with no record reports false and a null download.
        assertEquals(listOf(true to "3", false to null), found)
    }
}
