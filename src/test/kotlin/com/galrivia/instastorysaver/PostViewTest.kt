/*
 * Checks the post viewer opened from a profile's post grid: which view each kind of post uses,
 * downloading with a warning on repeat, repost and share intents, closing, and a video closed
 * before its cover image has loaded. MediaFiles is registered under the media authority, hands out
 * ids from 1 and sends each inserted row's bytes to a cache file, so a download can be seen on
 * disk. The last test replaces the running service with one serving a very large cover before
 * signing in, so the viewer is already gone when the image arrives.
 */
package com.galrivia.instastorysaver

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.galrivia.instastorysaver.fragments.PagerPostFragment
import com.galrivia.instastorysaver.fragments.PostViewFragment
import com.galrivia.instastorysaver.service.ServiceStandIn
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import javax.imageio.ImageIO

class PostViewTest : ScreenTestBase() {
    /** A stand-in MediaStore: each inserted row's bytes go to a file "media<n>" in the cache dir. */
    class MediaFiles : ContentProvider() {
        /**
         * Incremented before use, so the first insert gets id 1 and file media1, which the
         * download test reads.
         */
        private var next = 0
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, (++next).toLong()).also {
            val file = File(context!!.cacheDir, "media$next")
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file) }
        }
        /**
         * Every update and delete reports one row changed, whatever the URI.
         */
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 1
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 1
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }

    private fun click(f: PostViewFragment, id: Int) = f.requireView().findViewById<View>(id).performClick()

    /**
     * Opens grid items 0, 1 and 2, an image, a video and a sidecar, and checks that only the
     * matching view is shown for each.
     */
    @Test
    fun imageVideoAndSidecarShowTheirViewsAndTheSidecarCountsItsPages() {
        val detail = openProfile(signIn())
        val grid = detail.page<PagerPostFragment>().grid()
        val fm = detail.childFragmentManager
        row(grid, 0).performClick()
        val image = viewer(fm)
        assertTrue(image.shown(R.id.img_post) && !image.shown(R.id.playerView) && !image.shown(R.id.viewpager))
        row(grid, 1).performClick()
        val video = viewer(fm, 2)
        assertTrue(video.shown(R.id.playerView) && !video.shown(R.id.img_post) && !video.shown(R.id.viewpager))
        // the app left and brought back: the video gets a player again
        val playerView = video.requireView().findViewById<PlayerView>(R.id.playerView)
        waitUntil("player") { playerView.player != null }
        // Stopping the host activity releases the player; restarting it gives the view a new one.
        controllers[detail.requireActivity()]!!.pause().stop()
        assertTrue(released(playerView.player))
        controllers[detail.requireActivity()]!!.restart().resume()
        assertFalse(released(playerView.player))
        row(grid, 2).performClick()
        val album = viewer(fm, 3)
        assertTrue(album.shown(R.id.viewpager) && !album.shown(R.id.img_post) && !album.shown(R.id.playerView))
        val count = album.requireView().findViewById<TextView>(R.id.txt_pager_count)
        assertEquals("1/3", count.text.toString())
        // Changing the page updates the counter at once.
        album.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        assertEquals("2/3", count.text.toString())
    }

    @Test
    fun downloadWarnsTheSecondTimeThenRepostShareAndClose() {
        // Registered before the download, so the app's inserts reach MediaFiles.
        Robolectric.setupContentProvider(MediaFiles::class.java, "media")
        val main = signIn()
        val detail = openProfile(main)
        row(detail.page<PagerPostFragment>().grid(), 0).performClick()
        val post = viewer(detail.childFragmentManager)
        click(post, R.id.img_tool_download)
        waitUntil("download completed") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.download_completed) }
        // Exactly one stored post key after the first download.
        assertEquals(setOf("3300000000000000101"), pks(main))
        // media1 holds the bytes of the first insert, so it must not be empty.
        assertTrue(File(app.cacheDir, "media1").length() > 0)
        click(post, R.id.img_tool_download)
        waitUntil("warning") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.file_already_downloaded_warning) }
        // The second tap only warns, leaving a single stored row.
        assertEquals(1, rows(main).size)

        for (repost in listOf(true, false)) {
            click(post, if (repost) R.id.nav_repost else R.id.nav_share)
            var chooser: Intent? = null
            waitUntil("chooser") { chooser = shadowOf(main).nextStartedActivity; chooser != null }
            assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
            val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertNotNull(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            // Repost pins a target package; share leaves it null.
            assertEquals(repost, send.`package` != null)
        }
        click(post, R.id.nav_menu)
        // The menu button closes the viewer, so its PostViewFragment tag disappears.
        waitUntil("closed") { detail.childFragmentManager.findFragmentByTag("PostViewFragment") == null }
    }

    @Test
    fun aVideoClosedBeforeItsCoverArrivesDoesNotCrashAndPlaysWhenOpenedAgain() {
        // the video post's cover made 4000x4000, so that it arrives after the viewer is closed
        val media = File(app.cacheDir, "media").also { File("stubs/service/data/media").copyRecursively(it) }
        ImageIO.write(BufferedImage(4000, 4000, BufferedImage.TYPE_INT_RGB), "png", File(media, "orange.png"))
        // The running service is stopped and a new one serves from the copy; its base URL goes
        // into settings so the app calls it.
        service.stop()
        service = ServiceStandIn(File("stubs/service/data/sample.json"), media).apply { start() }
        settings.put("ServiceBaseUrl", service.baseUrl)
        val detail = openProfile(signIn())
        val grid = detail.page<PagerPostFragment>().grid()
        row(grid, 1).performClick()
        // Dismissed at once, before the large cover can load.
        viewer(detail.childFragmentManager).dismiss()
        waitUntil("closed") { detail.childFragmentManager.findFragmentByTag("PostViewFragment") == null }
        row(grid, 1).performClick()
        val video = viewer(detail.childFragmentManager)
        // Reopening the same post must still bind a player, showing that the late cover did no
        // harm.
        waitUntil("player") { video.requireView().findViewById<PlayerView>(R.id.playerView).player != null }
    }
}
