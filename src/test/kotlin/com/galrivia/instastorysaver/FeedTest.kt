/*
 * Checks the home feed: the signed-in header, the texts of the first rows, automatic paging with a
 * trailing loader row, pull-to-refresh, and release of the player when a video row is bound again.
 * openFeed must run first, because it sets main and list, which every helper reads. A row is
 * fetched by scrolling to its position and polling until a holder is bound, and loading() reads
 * the last row's view type to tell whether a page is still in flight.
 */
package com.galrivia.instastorysaver

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.exoplayer2.ui.PlayerView
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.ocpsoft.prettytime.PrettyTime

class FeedTest : AppTestBase() {
    private lateinit var main: MainActivity
    private lateinit var list: RecyclerView
    private val page1 = listOf("Sunset at the pier", "Hello from Alina", "Garden")
    /**
     * Read live on every use, so it follows pages and the loader row as they come and go.
     */
    private val count get() = list.adapter!!.itemCount

    private fun openFeed() {
        main = signIn()
        // Waits for at least three rows, the size of the first page.
        waitUntil("the first page") {
            (main.findViewById<RecyclerView>(R.id.userListRecyclerView)?.adapter?.itemCount ?: 0) >= 3
        }
        list = main.findViewById(R.id.userListRecyclerView)!!
    }

    /** Scrolls the row at [position] into view, as a user does, and returns it. */
    private fun row(position: Int): View {
        list.scrollToPosition(position)
        waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun captions(rows: IntRange) = rows.map { row(it).text(R.id.expandable_text) }
    /**
     * Rows without the progress view count as post rows.
     */
    private fun isLoader(row: View) = row.findViewById<View>(R.id.loadmore_progress)?.visibility == View.VISIBLE

    /** True while the last row is the loader row, i.e. a page is on its way. */
    private fun loading() = list.adapter!!.getItemViewType(count - 1) != 0

    private fun pullToRefresh() {
        // Waits for any page in flight to land first, so the reload starts from a settled list.
        waitUntil("no page loading") { !loading() }
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        swipe.isRefreshing = true
        // the gesture ends in a view-animation callback Robolectric never runs: call the listener it calls
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Three or four rows: page 1, with or without the loader row that follows while page 2
        // loads.
        waitUntil("page 1 again") { !swipe.isRefreshing && count in 3..4 }
        assertEquals(page1, captions(0..2))
    }

    @Test
    fun homeFeedShowsPagesWithLoaderRowAndRefreshes() {
        openFeed()
        assertEquals("Alice Archer", main.findViewById<TextView>(R.id.tv_main_tool_fullname).text.toString())
        assertEquals("alice", main.findViewById<TextView>(R.id.tv_main_tool_username).text.toString())
        // the first page leaves the end in sight: page 2 follows by itself
        waitUntil("page 2") { count == 6 }
        val first = row(0)
        // The time text is compared with PrettyTime's own formatting of the post's timestamp.
        assertEquals(
            listOf("alice", "Sunset at the pier", PrettyTime().format(Date(1718000500_000L)), "42"),
            listOf(R.id.tv_item_feed_username, R.id.expandable_text, R.id.tv_item_feed_time, R.id.tv_item_feed_like)
                .map { first.text(it) })
        assertEquals(page1, captions(0..2))
        pullToRefresh()
        waitUntil("page 2 again") { count == 6 }
        // Bringing row 5 into view reaches the end, which asks for page 3 and shows the loader as
        // row 6.
        row(5)
        assertTrue(isLoader(row(6)))
        waitUntil("page 3") { !loading() }
        assertEquals(listOf("Waves", "New bike", "Weekend trip", "Two views"), captions(3..6))
        assertEquals(View.VISIBLE, row(3).findViewById<View>(R.id.playerView).visibility)
        // the video row bound again, as a recycled row is: the player it had is released
        val player = row(3).findViewById<PlayerView>(R.id.playerView).player
        list.bindAgain(3)
        assertTrue(released(player))
        assertFalse(released(row(3).findViewById<PlayerView>(R.id.playerView).player))
        val sidecar = row(5)
        assertEquals(View.VISIBLE, sidecar.findViewById<View>(R.id.vp_item_feed_media).visibility)
        // A sidecar row shows a pager and its 1-based position over the child count.
        assertEquals("1/3", sidecar.text(R.id.tv_item_feed_index))
    }

    @Test
    fun pagingLoadsEachPageOnceStopsAtTheEndAndRestartsAfterRefresh() {
        openFeed()
        // scrolled to the end again and again, also onto the loader row while a page loads
        waitUntil("the last page", 30000) { row(count - 1).let { !isLoader(it) && it.text(R.id.expandable_text) == "Rainy day" } }
        assertFalse(isLoader(row(count - 1)))
        // Ten posts in order, each shown once, so no page was loaded twice.
        assertEquals(page1 + listOf("Waves", "New bike", "Weekend trip", "Two views", "Coffee", "Downhill", "Rainy day"),
            captions(0 until count))
        pullToRefresh()
        // After the refresh, paging starts again from page 2.
        waitUntil("page 2 after the refresh") { row(count - 1); count >= 6 }
        assertEquals("Waves", row(3).text(R.id.expandable_text))
    }
}
