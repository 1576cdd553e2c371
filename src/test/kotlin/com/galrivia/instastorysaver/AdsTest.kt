package com.galrivia.instastorysaver

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.galrivia.instastorysaver.fragments.PagerPostFragment
import com.galrivia.instastorysaver.fragments.UserDetailFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdsTest : AppTestBase() {
    /**
     * The list is fetched again through the lambda on every check, so a list recreated while
     * waiting is still found; fails after waitUntil's timeout if the row never binds.
     */
    private fun row(list: () -> RecyclerView?, pos: Int): View {
        waitUntil("row $pos") { list()?.findViewHolderForAdapterPosition(pos) != null }
        return list()!!.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Opens alice's profile from her post in the feed; returns it and its posts grid. */
    private fun profile(main: MainActivity): Pair<UserDetailFragment, RecyclerView> {
        row({ main.findViewById(R.id.userListRecyclerView) }, 0).findViewById<View>(R.id.tv_item_feed_username).performClick()
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        // Waits for the profile's first page view, not just the fragment, because the grid lives
        // inside that page.
        waitUntil("profile") { (host.fragments.firstOrNull() as? UserDetailFragment)?.pageFragments?.get(0)?.view != null }
        val detail = host.fragments.first() as UserDetailFragment
        return detail to (detail.pageFragments[0] as PagerPostFragment).requireView().findViewById(R.id.userStoryItemsRecyclerView)
    }

    private fun openPost(detail: UserDetailFragment, grid: RecyclerView) {
        row({ grid }, 0).performClick()
        waitUntil("post viewer") { detail.childFragmentManager.findFragmentByTag("PostViewFragment") != null }
    }

    /** Opens the first post (no interstitial ever loads), then bulk-downloads it; returns the ms the download took to start. */
    private fun openPostThenBulkDownload(main: MainActivity, detail: UserDetailFragment, grid: RecyclerView): Long {
        openPost(detail, grid)
        (detail.childFragmentManager.findFragmentByTag("PostViewFragment") as DialogFragment).dismiss()
        // The post viewer dialog is dismissed first, so these clicks reach the profile's own
        // views.
        detail.requireView().findViewById<View>(R.id.nav_file_download).performClick()
        row({ grid }, 0).performClick()
        val start = System.currentTimeMillis()
        (detail.pageFragments[0] as PagerPostFragment).requireView().findViewById<View>(R.id.btn_download).performClick()
        waitUntil("bulk download") { downloads(main).isNotEmpty() }
        // Time from the download click to the first stored record, so it includes any rewarded-ad
        // retry delay.
        return System.currentTimeMillis() - start
    }

    /**
     * Blocks the test thread until the DAO query on the IO dispatcher returns.
     */
    private fun downloads(main: MainActivity) = runBlocking(Dispatchers.IO) { main.database!!.storyDao().getAllDownloads() }

    @Test
    fun postsOpenWithoutAnAdAndBulkDownloadWaitsForTheRewardedRetries() {
        val main = signIn()
        val (detail, grid) = profile(main)
        assertEquals(0, detail.requireView().findViewById<ViewGroup>(R.id.adView).childCount)
        // the rewarded ad is retried three times, a second apart, before the download goes on without it
        assertTrue(openPostThenBulkDownload(main, detail, grid) >= 2900)
        assertEquals(listOf("Sunset at the pier"), downloads(main).map { it.caption })

        detail.requireView().findViewById<View>(R.id.nav_downloads).performClick()
        val screen = follow(main)
        val list = { screen.findViewById<RecyclerView>(R.id.userListRecyclerView) }
        row(list, 0)
        // Only the single downloaded post is listed.
        assertEquals(1, list().adapter!!.itemCount)
    }

    @Test
    fun premiumUserSkipsTheInterstitialAndTheRewardedAd() {
        app.getSharedPreferences("story-saver-settings", 0).edit().putBoolean("IS_USER_PREMIUM", true).apply()
        val main = signIn()
        val (detail, grid) = profile(main)
        // Well under the roughly 3000 ms the rewarded retries would take.
        assertTrue(openPostThenBulkDownload(main, detail, grid) < 2500)
    }
}
