/*
 * Robolectric UI tests that go from the feed into a profile and from there into its post,
 * story/highlight and IGTV tabs, the highlight screen and the post viewer, and then check what
 * gets stored for download. ScreenTestBase holds the steps the tests repeat. openProfile waits for
 * the feed and lands on UserDetailFragment. row and viewer poll until a RecyclerView item or a
 * PostViewFragment exists. rows and pks read the stored downloads off the main thread. Each test
 * signs in and opens the profile before it touches a tab, because page<T>() can only find tabs
 * once the profile has attached them. Tests that need late answers set up holdBack, whose requests
 * wait until release.
 */
package com.galrivia.instastorysaver

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galrivia.instastorysaver.database.DownloadItem
import com.galrivia.instastorysaver.fragments.*
import com.galrivia.instastorysaver.model.User
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Profile, highlight and post-viewer screens: opening them and reading their grids, viewers and stored downloads. */
abstract class ScreenTestBase : AppTestBase() {
    /** Opens a profile: by the avatar of the feed's first post (alice's), or by navigating with [user] as the app does. */
    fun openProfile(main: MainActivity, user: User? = null): UserDetailFragment {
        // The destination fragment lives in the NavHostFragment's child fragment manager, and that
        // is where the profile is looked for below.
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The feed list appears only after sign-in has finished, so the avatar can only be looked
        // up after this wait.
        waitUntil("feed") { main.findViewById<View?>(R.id.userListRecyclerView) != null }
        // Row 0's avatar is fetched even when a user is given, so both paths need the feed to have
        // bound its first post.
        val head = row(main.findViewById(R.id.userListRecyclerView), 0).findViewById<View>(R.id.img_item_feed_head)
        // With no user, the tap on the first post's avatar decides whose profile opens. Otherwise
        // the User goes into the navigation arguments under the key "user".
        if (user == null) head.performClick() else host.navController.navigate(R.id.userDetailFragment, bundleOf("user" to user))
        var d: UserDetailFragment? = null
        // This returns only once the destination has a view and at least three child fragments, so
        // that later page<T>() lookups for the post, story and IGTV tabs find them.
        waitUntil("profile") { d = host.childFragmentManager.fragments.firstOrNull() as? UserDetailFragment; d?.view != null && d!!.childFragmentManager.fragments.size >= 3 }
        return d!!
    }

    /**
     * findViewHolderForAdapterPosition gives null while position i is not laid out. A position
     * that never gets bound therefore leaves the wait to fail rather than creating the row.
     */
    fun row(rv: RecyclerView, i: Int): View {
        var v: View? = null
        waitUntil("row $i") { v = rv.findViewHolderForAdapterPosition(i)?.itemView; v != null }
        return v!!
    }

    /**
     * This finds a tab by its type among the profile's child fragments. first() throws if no
     * fragment of that type is attached.
     */
    inline fun <reified T : Fragment> UserDetailFragment.page() = childFragmentManager.fragments.filterIsInstance<T>().first()
    /**
     * The default id is the grid of the post and IGTV tabs and of the story tab's stories. The
     * story tab's highlight row is asked for with R.id.userHighlightItemsRecyclerView.
     */
    fun Fragment.grid(id: Int = R.id.userStoryItemsRecyclerView) = requireView().findViewById<RecyclerView>(id)
    /**
     * Only VISIBLE counts as shown: INVISIBLE and GONE both read false.
     */
    fun Fragment.shown(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE
    fun View.checkbox() = findViewById<CheckBox>(R.id.checkbox)

    /** The n-th post viewer shown in [fm], once it has its view. */
    fun viewer(fm: FragmentManager, n: Int = 1): PostViewFragment {
        // This waits for exactly n viewers, so a later tap is not mistaken for an earlier one.
        // With n = 2, the wait holds until a second PostViewFragment sits beside the first and has
        // its view.
        waitUntil("viewer $n") { fm.fragments.filterIsInstance<PostViewFragment>().run { size == n && last().view != null } }
        // The most recently added viewer is returned.
        return fm.fragments.filterIsInstance<PostViewFragment>().last()
    }

    fun rows(a: Activity): List<DownloadItem> {
        var r = emptyList<DownloadItem>()
        // The DAO is read on a separate thread. join() blocks until it ends, which also makes the
        // assignment to r visible here. The cast throws if the activity is not a BaseActivity.
        thread { r = (a as BaseActivity).database!!.storyDao().getAllDownloads() }.join()
        return r
    }

    /**
     * Only the part of item_pk before the first underscore is compared: "123_4" gives "123", and a
     * value with no underscore is kept whole. The set also folds duplicate rows together.
     */
    fun pks(a: Activity) = rows(a).map { it.item_pk!!.substringBefore('_') }.toSet()
}

class ProfileTest : ScreenTestBase() {
    /**
     * Robolectric's shadow reports which drawable resource the toolbar's nav_menu image was
     * created from. This tells the close cross from the back arrow.
     */
    private fun icon(f: Fragment) = shadowOf(f.requireView().findViewById<ImageView>(R.id.nav_menu).drawable).createdFromResId

    @Test
    fun profileFromFeedShowsPagedPostsStoriesHighlightsAndIgtvAndOpensAPost() {
        val detail = openProfile(signIn())
        assertEquals("Alice Archer", detail.requireView().findViewById<TextView>(R.id.tv_main_tool_fullname).text)
        val posts = detail.page<PagerPostFragment>().grid()
        // The first page must hold at least three posts. Scrolling to position 2 binds the last
        // row, after which the grid must grow to exactly five.
        waitUntil("first page") { posts.adapter?.itemCount ?: 0 >= 3 }
        posts.scrollToPosition(2)
        waitUntil("second page") { posts.adapter?.itemCount == 5 }
        val story = detail.page<PagerStoryFragment>()
        waitUntil("stories") { story.grid().adapter?.itemCount == 2 }
        // Rows 0 and 1 of the highlight row are bound and read in order, so the order "Trips",
        // "Food" is checked as well as the titles.
        val titles = (0..1).map { row(story.grid(R.id.userHighlightItemsRecyclerView), it).findViewById<TextView>(R.id.txt_title).text }
        assertEquals(listOf("Trips", "Food"), titles)
        assertTrue(story.shown(R.id.userHighlightItemsRecyclerView))
        val igtv = detail.page<PagerIgtvFragment>().grid()
        // A count of four is only reached once IGTV's second page has arrived too.
        waitUntil("igtv, both pages") { igtv.adapter?.itemCount == 4 }

        row(posts, 0).performClick()
        // The viewer is added to the profile's own child fragment manager, not to the activity's.
        assertTrue(viewer(detail.childFragmentManager).shown(R.id.img_post))
    }

    @Test
    fun selectionModeAndBulkDownloadOnEveryTab() {
        val main = signIn()
        val detail = openProfile(main)
        val pager = detail.requireView().findViewById<ViewPager>(R.id.viewpager)
        val tabs = listOf(detail.page<PagerPostFragment>(), detail.page<PagerStoryFragment>(), detail.page<PagerIgtvFragment>())
        // Every tab needs rows before selection starts, since the loop below taps row 0 of each
        // tab.
        tabs.forEach { waitUntil("grid") { it.grid().adapter?.itemCount ?: 0 >= 2 } }
        // nav_file_download enters selection on the current tab, posts at pager position 0.
        // Checkboxes appear, btn_download shows and the toolbar icon becomes the close cross.
        detail.requireView().findViewById<View>(R.id.nav_file_download).performClick()
        assertTrue(row(tabs[0].grid(), 0).checkbox().visibility == View.VISIBLE && tabs[0].shown(R.id.btn_download))
        assertEquals(R.drawable.ic_close_black_24dp, icon(detail))
        // The same nav_menu button, now showing the cross, leaves selection: checkboxes go GONE,
        // btn_download hides and the back arrow returns.
        detail.requireView().findViewById<View>(R.id.nav_menu).performClick()
        assertTrue(row(tabs[0].grid(), 0).checkbox().visibility == View.GONE && !tabs[0].shown(R.id.btn_download))
        assertEquals(R.drawable.ic_arrow_back_black_24dp, icon(detail))

        for ((i, tab) in tabs.withIndex()) {
            // Selection is entered per tab, so the pager moves first. i follows the order of tabs:
            // 0 posts, 1 stories, 2 IGTV.
            pager.currentItem = i
            detail.requireView().findViewById<View>(R.id.nav_file_download).performClick()
            row(tab.grid(), 0).performClick()
            // Posts get rows 0 and 2 checked, the other tabs only row 0, so four pks are expected
            // in all.
            if (i == 0) row(tab.grid(), 2).performClick()
            assertTrue(row(tab.grid(), 0).checkbox().isChecked)
            tab.requireView().findViewById<View>(R.id.btn_download).performClick()
        }
        // Comparing the whole set also shows that unpicked rows, such as post row 1, were not
        // queued.
        val expected = setOf("3300000000000000101", "3300000000000000103", "3300000000000007001", "3300000000000009004")
        waitUntil("downloads queued") { pks(main) == expected }
        // Downloading ends selection on every tab.
        tabs.forEach { assertTrue(!it.shown(R.id.btn_download)) }
    }

    @Test
    fun highlightFromStoriesTabOpensItsItemsAndDownloadsTheSelection() {
        val main = signIn()
        val story = openProfile(main).page<PagerStoryFragment>()
        row(story.grid(R.id.userHighlightItemsRecyclerView), 0).performClick()
        // The tap starts a separate HighlightActivity, and the cast fails if any other activity
        // was started.
        val hl = follow(main) as HighlightActivity
        assertEquals("Trips", hl.findViewById<TextView>(R.id.tv_highlight_reel_title).text)
        val grid = hl.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)
        waitUntil("items") { grid.adapter?.itemCount == 2 }
        row(grid, 0).performClick()
        // Here the viewers go into the activity's supportFragmentManager. An image item shows
        // img_post and no player.
        val image = viewer(hl.supportFragmentManager)
        assertTrue(image.shown(R.id.img_post) && !image.shown(R.id.playerView))
        row(grid, 1).performClick()
        // n = 2 is needed because the first viewer is still in the fragment manager.
        val video = viewer(hl.supportFragmentManager, 2)
        assertTrue(video.shown(R.id.playerView) && !video.shown(R.id.img_post))

        // The highlight screen has its own selection and download buttons. Only row 1 is picked,
        // so exactly one pk is expected.
        hl.findViewById<View>(R.id.nav_file_download).performClick()
        row(grid, 1).performClick()
        hl.findViewById<View>(R.id.btn_download).performClick()
        waitUntil("download queued") { pks(hl) == setOf("3300000000000008002") }
    }

    @Test
    fun aPageAskedForAgainWhileOnItsWayIsLoadedOnce() {
        // This counts IGTV channel requests, so the first one (page one) passes and only the later
        // ones are held.
        val igtvCalls = AtomicInteger()
        // the second pages of the posts and of IGTV wait until released
        val held = holdBack { "max_id" in it || "igtv/channel" in it && igtvCalls.incrementAndGet() > 1 }
        val detail = openProfile(signIn())
        val posts = detail.page<PagerPostFragment>().grid()
        val igtv = detail.page<PagerIgtvFragment>().grid()
        // Two waiting means both grids have asked for their second page and neither has been
        // answered yet.
        waitUntil("both second pages on their way") { held.waiting.get() == 2 }
        // the last rows are bound again, as fast scrolling does, which asks for the next page again
        repeat(2) {
            posts.bindAgain(posts.adapter!!.itemCount - 1)
            igtv.bindAgain(igtv.adapter!!.itemCount - 1)
        }
        held.release()
        waitUntil("second pages") { posts.adapter!!.itemCount >= 5 && igtv.adapter!!.itemCount >= 4 }
        // This gives any second, duplicate answer time to be appended. An extra page would push
        // the counts past 5 and 4.
        runFor(1000)
        // The counts are exactly 5 posts and 4 IGTV items, each second page added once despite the
        // two extra requests per grid.
        assertEquals(5 to 4, posts.adapter!!.itemCount to igtv.adapter!!.itemCount)
    }

    @Test
    fun selectingOrLeavingWhileTheServiceIsStillAnsweringDoesNotCrash() {
        // the stories wait until released
        val stories = holdBack { "/story/" in it }
        val main = signIn()
        val detail = openProfile(main)
        val pager = detail.requireView().findViewById<ViewPager>(R.id.viewpager)
        val story = detail.page<PagerStoryFragment>()
        // Position 1 is the story tab. Selection is entered and left there while its stories are
        // still held.
        pager.currentItem = 1
        detail.requireView().findViewById<View>(R.id.nav_file_download).performClick()
        assertTrue(story.shown(R.id.btn_download))
        detail.requireView().findViewById<View>(R.id.nav_menu).performClick()
        assertTrue(!story.shown(R.id.btn_download))
        stories.release()

        // an IGTV item opened and a post bulk-downloaded, both still fetching when the profile is left
        val held = holdBack { "/media/" in it }
        pager.currentItem = 2
        row(detail.page<PagerIgtvFragment>().grid(), 0).performClick()
        pager.currentItem = 0
        detail.requireView().findViewById<View>(R.id.nav_file_download).performClick()
        val posts = detail.page<PagerPostFragment>()
        row(posts.grid(), 0).performClick()
        posts.requireView().findViewById<View>(R.id.btn_download).performClick()
        waitUntil("the item and the post on their way") { held.waiting.get() == 2 }
        // Back leaves the profile while both /media/ requests are still held. The feed is
        // recognised by the profile's tablayout being gone.
        main.onBackPressed()
        waitUntil("the feed") { main.findViewById<View>(R.id.tablayout) == null }
        held.release()
        // This waits until both held requests have been answered and Robolectric's latest dialog
        // no longer shows.
        waitUntil("progress closed") { held.answered.get() == 2 && !ShadowDialog.getLatestDialog().isShowing }
        runFor(1000)
        assertEquals(emptyList<Throwable>(), crashes)
        // No crash is recorded and nothing is stored: the answer that arrives after leaving the
        // profile adds no download row.
        assertEquals(emptySet<String>(), pks(main))
    }

    @Test
    fun leavingSelectionForgetsTheCheckedRows() {
        val main = signIn()
        val detail = openProfile(main)
        val select = detail.requireView().findViewById<View>(R.id.nav_file_download)
        val posts = detail.page<PagerPostFragment>()
        // IGTV comes first (i = 0) and posts second (i = 1).
        for ((i, tab) in listOf(detail.page<PagerIgtvFragment>(), posts).withIndex()) {
            // 2 - 2 * i gives pager page 2 for IGTV and page 0 for posts.
            detail.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 2 - 2 * i
            select.performClick()
            row(tab.grid(), 0).performClick()
            detail.requireView().findViewById<View>(R.id.nav_menu).performClick()
            // Entering selection again must show row 0 unchecked, even though it was checked
            // before selection was left.
            select.performClick()
            assertTrue(!row(tab.grid(), 0).checkbox().isChecked)
        }
        // Posts are still in selection after the loop, so this tap checks row 1 alone. A
        // remembered row 0 would add a second pk to the set below.
        row(posts.grid(), 1).performClick()
        posts.requireView().findViewById<View>(R.id.btn_download).performClick()
        // The wait ends once something is stored and the download button has hidden, that is, once
        // selection has ended.
        waitUntil("download queued") { pks(main).isNotEmpty() && !posts.shown(R.id.btn_download) }
        assertEquals(setOf("3300000000000000102"), pks(main))
    }

    @Test
    fun highlightSelectedBeforeItsItemsArriveSelectsOnceTheyHave() {
        // The highlight's reels_media request is held, so selection is entered and left before any
        // items exist.
        val held = holdBack { "reels_media" in it }
        val main = signIn()
        row(openProfile(main).page<PagerStoryFragment>().grid(R.id.userHighlightItemsRecyclerView), 0).performClick()
        val hl = follow(main) as HighlightActivity
        hl.findViewById<View>(R.id.nav_file_download).performClick()
        hl.findViewById<View>(R.id.nav_menu).performClick()
        held.release()
        val grid = hl.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)
        waitUntil("items") { grid.adapter?.itemCount == 2 }
        // Selection entered again after the items arrive must let row 1 be checked.
        hl.findViewById<View>(R.id.nav_file_download).performClick()
        row(grid, 1).performClick()
        assertTrue(row(grid, 1).checkbox().isChecked)
    }

    @Test
    fun anAccountWithoutStoriesGetsTheEmptyTabAndStillSelects() {
        val main = signIn()
        // Only id, username and fullName are set on the User passed in. The feed must still load
        // first, because openProfile waits for its first row.
        val carol = openProfile(main, User().apply { id = "1004"; username = "carol"; fullName = "Carol Kalina" })
        val story = carol.page<PagerStoryFragment>()
        // The empty placeholder shows, the loading spinner is gone and there is no highlight row.
        waitUntil("empty stories, no highlights") {
            story.shown(R.id.lyt_empty) && !story.shown(R.id.loadmore_progress) && !story.shown(R.id.userHighlightItemsRecyclerView)
        }
        carol.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        carol.requireView().findViewById<View>(R.id.nav_file_download).performClick()
        assertTrue(story.shown(R.id.btn_download))
        // Downloading with nothing checked must still leave selection.
        story.requireView().findViewById<View>(R.id.btn_download).performClick()
        waitUntil("selection left") { !story.shown(R.id.btn_download) }
    }
}
