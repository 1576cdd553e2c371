/*
 * Exercises the downloaded-files screen: its list of stored posts, the share, repost and delete
 * buttons on each row, the entry viewer dialog, and the native ad row. Posts are first downloaded
 * from the main feed through DownloadKit into the media provider registered before each test, and
 * the screen then reads them back from Room. A delete is checked across every store at once: the
 * thumbnail file, the provider's rows, the Room entry and the download lookup by URL. Rows and
 * dialogs bind asynchronously, so every lookup polls with waitUntil.
 */
package com.galrivia.instastorysaver

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.galrivia.instastorysaver.DownloadKit.IMAGE
import com.galrivia.instastorysaver.DownloadKit.SIDECAR
import com.galrivia.instastorysaver.DownloadKit.VIDEO
import com.galrivia.instastorysaver.DownloadKit.awaitChooser
import com.galrivia.instastorysaver.DownloadKit.awaitDownload
import com.galrivia.instastorysaver.DownloadKit.click
import com.galrivia.instastorysaver.DownloadKit.entry
import com.galrivia.instastorysaver.DownloadKit.feedRow
import com.galrivia.instastorysaver.DownloadKit.mediaStore
import com.galrivia.instastorysaver.DownloadKit.offMain
import com.galrivia.instastorysaver.DownloadKit.stream
import com.galrivia.instastorysaver.adapter.DownloadListAdapter
import com.galrivia.instastorysaver.database.DownloadItem
import com.galrivia.instastorysaver.database.MediaRecord
import com.galrivia.instastorysaver.database.StoryEntry
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DownloadsScreenTest : AppTestBase() {
    /**
     * A fresh provider is set before each test, so rows left by one test never reach the next.
     */
    private lateinit var media: DownloadKit.MediaStoreStandIn

    @Before
    fun registerMediaStore() {
        media = mediaStore()
    }

    /**
     * The downloads list uses the same id as the main feed's list.
     */
    private fun list(screen: BaseActivity) = screen.findViewById<RecyclerView>(R.id.userListRecyclerView)

    private fun row(screen: BaseActivity, pos: Int): View {
        var row: View? = null
        // Polls until the position has a bound holder; unlike feedRow it never scrolls.
        waitUntil("row $pos") { row = list(screen).findViewHolderForAdapterPosition(pos)?.itemView; row != null }
        return row!!
    }

    /** The entry viewer the screen shows, once it has its view. */
    private fun viewer(screen: BaseActivity): Fragment {
        var f: Fragment? = null
        waitUntil("viewer") {
            // The viewer is a child of the fragment in fragment_container, tagged showItem, and it
            // counts only once its view exists.
            f = screen.supportFragmentManager.findFragmentById(R.id.fragment_container)?.childFragmentManager?.findFragmentByTag("showItem")
            f?.view != null
        }
        return f!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Downloads the posts one at a time, waiting for each before tapping the next, and returns
     * their entries in the same order.
     */
    private fun download(main: MainActivity, vararg posts: Pair<Int, String>) = posts.map { (pos, pk) ->
        feedRow(main, pos).click(R.id.img_download)
        awaitDownload(main, pk, media)
    }

    /** Everything a delete must remove is gone: files, MediaStore rows, download records, Room rows. */
    private fun assertDeleted(screen: BaseActivity, entry: StoryEntry) {
        waitUntil("files and MediaStore rows removed") {
            // The thumbnail and every media row must be gone; the provider's delete removes a
            // row's file along with it.
            !File(entry.download.local_path!!).exists() && entry.media.all { media.rows[it.url] == null }
        }
        // The Room entry must be gone too.
        assertNull(screen.entry(entry.download.item_pk!!))
        var exists: Boolean? = null
        // checkStoryExists answers through a callback, so the result is polled; false means no
        // download record remains for the first media URL.
        screen.checkStoryExists(entry.media[0].remoteUrl) { found -> exists = found }
        waitUntil("lookup") { exists != null }
        assertFalse(exists!!)
    }

    /**
     * Downloads two posts while the downloads screen is already open, then checks that its list
     * reloads, shares, deletes and refreshes.
     */
    @Test
    fun listReloadsOnCompletionSharesAndDeletes() {
        val main = signIn()
        val screen = launch(DownloadedFilesActivity::class.java)
        waitUntil("empty state") { screen.findViewById<View>(R.id.lyt_empty).isShown }
        ShadowToast.reset()
        // The video is downloaded last, so it is the newest entry and becomes row 0.
        val (_, video) = download(main, 0 to IMAGE, 3 to VIDEO)
        // the main screen's downloads are told complete while this screen is the newest one
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast())
        // Both completions reload the list, ending at two rows.
        waitUntil("list reloaded") { list(screen).isShown && list(screen).adapter!!.itemCount == 2 }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.lyt_empty).visibility)
        val top = row(screen, 0)
        // Row 0 is the video post and shows the video icon; the image row below hides it.
        assertEquals(listOf("alice", "Waves"), listOf(top.text(R.id.tv_item_feed_username), top.text(R.id.expandable_text)))
        val icon = top.findViewById<ImageView>(R.id.icon_video)
        assertEquals(R.drawable.ic_videocam_black_24dp, shadowOf(icon.drawable).createdFromResId)
        assertEquals(View.GONE, row(screen, 1).findViewById<View>(R.id.icon_video).visibility)

        top.click(R.id.img_zf)
        // Repost pins the target package and streams the video's MediaStore URI.
        awaitChooser(screen).let { assertEquals("com.instagram.android", it.`package`); assertEquals(video.media[0].url, it.stream()) }
        top.click(R.id.img_share)
        awaitChooser(screen).let { assertNull(it.`package`); assertEquals("video/*", it.type) }

        top.click(R.id.img_delete)
        // Deleting drops the row at once; cleanup of the stores is checked afterwards.
        waitUntil("row removed") { list(screen).adapter!!.itemCount == 1 }
        assertDeleted(screen, video)
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // As in FeedTest's pullToRefresh, the refresh is set by hand and the private listener
        // called, because the gesture's end never runs here.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("refreshed") { !swipe.isRefreshing }
        assertEquals("Sunset at the pier", row(screen, 0).text(R.id.expandable_text))
        assertEquals(1, list(screen).adapter!!.itemCount)
        // A new instance of the screen reads the same single entry from Room, so the delete
        // persisted.
        val reopened = launch(DownloadedFilesActivity::class.java)
        waitUntil("reopened list") { list(reopened).adapter!!.itemCount == 1 }
    }

    /**
     * Opens the viewer for each kind of post from the list, which is ordered newest first: sidecar
     * at 0, video at 1, image at 2.
     */
    @Test
    fun entryViewerShowsEachKindSharesOpensProfileAndDeletes() {
        val main = signIn()
        val (image, video, sidecar) = download(main, 0 to IMAGE, 3 to VIDEO, 5 to SIDECAR)
        val screen = launch(DownloadedFilesActivity::class.java)
        waitUntil("list") { list(screen).adapter?.itemCount == 3 }
        val host = screen.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        // Taps a row, waits for the showItem dialog's view, and checks that the view for that kind
        // of post is visible.
        fun open(pos: Int, shown: Int): View {
            row(screen, pos).performClick()
            var viewer: View? = null
            waitUntil("viewer") { viewer = host.childFragmentManager.findFragmentByTag("showItem")?.view; viewer != null }
            assertEquals(View.VISIBLE, viewer!!.findViewById<View>(shown).visibility)
            return viewer!!
        }
        // Closes the dialog the way the back key does, then waits until it is detached.
        fun close() = (host.childFragmentManager.findFragmentByTag("showItem") as DialogFragment).let { f ->
            f.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            waitUntil("closed") { !f.isAdded }
        }

        open(2, R.id.imgview).click(R.id.btn_repost)
        awaitChooser(screen).let { assertEquals("com.instagram.android", it.`package`); assertEquals(image.media[0].url, it.stream()) }
        close()
        open(1, R.id.playerView).click(R.id.btn_share)
        awaitChooser(screen).let { assertNull(it.`package`); assertEquals(video.media[0].url, it.stream()) }
        close()

        val viewer = open(0, R.id.viewpager)
        // The pager count shows the 1-based page over the total.
        assertEquals("1/3", viewer.text(R.id.txt_pager_count))
        viewer.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        assertEquals("2/3", viewer.text(R.id.txt_pager_count))
        viewer.click(R.id.btn_share)
        // Share follows the page on show, here the sidecar's video child.
        awaitChooser(screen).let { assertEquals("video/*", it.type); assertEquals(sidecar.media[1].url, it.stream()) }
        viewer.click(R.id.btn_open_insta)
        val profile = shadowOf(screen).nextStartedActivity
        // The profile button starts a VIEW intent on the owner's profile URL.
        assertEquals(Intent.ACTION_VIEW to "http://instagram.com/_u/alice", profile.action to profile.dataString)

        val fragment = host.childFragmentManager.findFragmentByTag("showItem")!!
        viewer.click(R.id.btn_delete)
        // Deleting from the viewer closes it and reloads the list to the two remaining entries.
        waitUntil("viewer closed and list reloaded") { !fragment.isAdded && list(screen).adapter!!.itemCount == 2 }
        assertDeleted(screen, sidecar)
    }

    /**
     * Stops and restarts the screen while a video plays, then recreates it and deletes from the
     * restored viewer, which must close without a crash.
     */
    @Test
    fun theVideoViewerPlaysAgainWhenTheAppReturnsAndARecreatedViewerClosesOnDelete() {
        download(signIn(), 3 to VIDEO)
        val screen = launch(DownloadedFilesActivity::class.java)
        // The controller drives this activity's lifecycle below.
        val controller = controllers[screen]!!
        waitUntil("list") { list(screen).adapter?.itemCount == 1 }
        row(screen, 0).performClick()
        val playerView = viewer(screen).requireView().findViewById<PlayerView>(R.id.playerView)
        controller.pause().stop()
        // Stopping releases the player; resuming gives the view a live one again.
        assertTrue(released(playerView.player))
        controller.restart().resume()
        assertFalse(released(playerView.player))

        // the system recreates the screen (a rotation): its viewer comes back without its entry
        controller.recreate()
        // controller.get() returns the recreated activity, whose viewer the fragment manager
        // restored.
        val again = viewer(controller.get() as BaseActivity)
        again.requireView().click(R.id.btn_delete)
        waitUntil("viewer closed") { !again.isAdded }
        // The delete in the restored viewer must not record any crash.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun aSidecarWhoseMediaHaveNoStoredTypeIsSharedAsAnImage() {
        val dao = launch(DownloadedFilesActivity::class.java).database!!.storyDao()
        offMain {
            // The first launch only provides the database; the second launch below reads the
            // inserted rows.
            val id = dao.insertDownload(DownloadItem(username = "alice", item_pk = "1", caption = "Album", type = "GraphSidecar"))
            dao.insertMediaRecords(listOf(MediaRecord(0L, "http://127.0.0.1/a.png", "content://media/external/images/media/7", null, 1, id)))
        }
        val screen = launch(DownloadedFilesActivity::class.java)
        waitUntil("list") { list(screen).adapter?.itemCount == 1 }
        row(screen, 0).click(R.id.img_share)
        assertEquals("image/*", awaitChooser(screen).type)
        row(screen, 0).performClick()
        viewer(screen).requireView().click(R.id.btn_share)
        assertEquals("image/*", awaitChooser(screen).type)
    }

    /**
     * Adds an ad through the adapter's own hook and checks that it takes row 0 with the ad
     * template and no delete button, pushing the download down to row 1.
     */
    @Test
    fun nativeAdRowUsesTheAdLayoutAboveTheDownloads() {
        download(signIn(), 0 to IMAGE)
        val screen = launch(DownloadedFilesActivity::class.java)
        waitUntil("list") { list(screen).adapter?.itemCount == 1 }
        // what the ad loader's callback does once an ad loads (the stand-in never loads one)
        (list(screen).adapter as DownloadListAdapter).addNativeAd(object : UnifiedNativeAd() {})
        waitUntil("ad row") { list(screen).adapter!!.itemCount == 2 }
        val ad = row(screen, 0)
        assertEquals(View.VISIBLE, ad.findViewById<View>(R.id.my_template).visibility)
        assertNull(ad.findViewById<View>(R.id.img_delete))
        assertEquals("Sunset at the pier", row(screen, 1).text(R.id.expandable_text))
    }
}
