/*
 * Robolectric tests for MainActivity's drawer and user search. openMain signs in and waits for the
 * feed. drawerItem opens the drawer with the feed's menu button, taps a drawer row and waits until
 * the nav controller's current destination matches. search types into SimpleSearchView's edit text
 * and returns the usernames of the rows that are laid out. here reads the destination id fresh on
 * each access, so it follows back presses and navigation.
 */
package com.galrivia.instastorysaver

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.ferfalk.simplesearchview.SimpleSearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SearchTest : AppTestBase() {
    private lateinit var main: MainActivity
    private val here
        get() = (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination?.id
    private val drawer get() = main.findViewById<DrawerLayout>(R.id.drawer_layout)

    private fun openMain() {
        main = signIn()
        waitUntil("the feed") { main.findViewById<View>(R.id.userListRecyclerView) != null }
    }

    /** Opens the drawer with the feed's menu button and taps its item at [position]. */
    private fun drawerItem(position: Int, destination: Int) {
        main.findViewById<View>(R.id.nav_menu).performClick()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        val menu = main.findViewById<RecyclerView>(R.id.drawer_menu)
        waitUntil("drawer item $position") { menu.findViewHolderForAdapterPosition(position) != null }
        menu.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitUntil("destination") { here == destination }
        // Picking an item must also close the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    private val searchView get() = main.findViewById<SimpleSearchView>(R.id.searchView)
    private val rows: List<View>
        get() = main.findViewById<RecyclerView>(R.id.searchListRecyclerView).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun View.username() = findViewById<TextView>(R.id.tv_user_username).text.toString()

    private fun search(text: String): List<String> {
        searchView.searchEditText.setText(text)
        // The wait ends at the first non-empty list.
        waitUntil("results for $text") { rows.isNotEmpty() }
        return rows.map { it.username() }
    }

    @Test
    fun searchListsMatchesOpensPublicProfilesAndPrivateOnesOutside() {
        openMain()
        drawerItem(0, R.id.searchFragment)
        assertEquals(listOf("alice", "alina", "carol"), search("ali"))
        // The query "al" must clear the list that "ali" filled.
        searchView.searchEditText.setText("al")
        waitUntil("an empty list") { rows.isEmpty() }

        search("dave")
        rows.first { it.username() == "dave" }.performClick()
        // A tap on dave does not open a profile in the app. An ACTION_VIEW intent for
        // instagram.com is started and the destination stays the search.
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("instagram.com", view.data!!.host)
        // Either path form is accepted.
        assertTrue(view.data!!.path!! in setOf("/_u/dave", "/dave"))
        assertEquals(R.id.searchFragment, here)

        val close = ArrayList<View>()
        // The close control is found by its content description. single() fails if none or several
        // views match.
        searchView.findViewsWithText(close, "Close search", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        close.single().performClick()
        waitUntil("the feed again") { here == R.id.userFeedFragment }

        drawerItem(0, R.id.searchFragment)
        search("ali")
        rows.first { it.username() == "alice" }.performClick()
        waitUntil("the profile") { main.findViewById<View>(R.id.tablayout) != null }
        assertEquals(R.id.userDetailFragment, here)
        assertEquals("alice", main.findViewById<TextView>(R.id.tv_main_tool_username).text.toString())
        main.onBackPressed()
        // The safe call covers the search view not being found while the search screen comes back.
        waitUntil("search again") { here == R.id.searchFragment && searchView?.isShown == true }
        searchView.searchEditText.setText("bob")
        waitUntil("results for bob") { rows.map { it.username() } == listOf("bob") }
    }

    @Test
    fun anEarlierSearchAnsweringLateLeavesTheNewerResults() {
        // Only the request whose URL ends in q=ali is held, so the later query "alic" is answered
        // first.
        val held = holdBack { it.endsWith("q=ali") }
        openMain()
        drawerItem(0, R.id.searchFragment)
        searchView.searchEditText.setText("ali")
        waitUntil("the search for ali on its way") { held.waiting.get() == 1 }
        assertEquals(listOf("alice"), search("alic"))
        held.release()
        waitUntil("the answer for ali") { held.answered.get() == 1 }
        // This gives the late "ali" answer time to land. The list must still show only alic's
        // single result.
        runFor(1000)
        assertEquals(listOf("alice"), rows.map { it.username() })
    }

    @Test
    fun drawerLeadsToDownloadsAndBackReturnsToTheFeed() {
        openMain()
        drawerItem(1, R.id.downloadStoryDialogFragment)
        main.onBackPressed()
        assertEquals(R.id.userFeedFragment, here)
        // A second back on the feed opens the drawer instead of leaving the app.
        main.onBackPressed()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }
}
