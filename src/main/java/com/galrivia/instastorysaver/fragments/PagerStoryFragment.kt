/*
 * Shows one user's stories in a three-column grid and their highlights in a horizontal row. Both
 * lists are fetched on background coroutines, and their adapters are bound on the main thread once
 * each list arrives. Tapping a story or a highlight first runs the activity's interstitial ad,
 * then opens the story in a PostViewFragment dialog or the highlight in HighlightActivity.
 * Selection mode pauses the story adapter, shows the download button and turns ads off. That
 * button runs a rewarded ad, converts every adapter item into a StoryItem, asks the activity to
 * download the unsaved ones, and then leaves selection mode.
 */
package com.galrivia.instastorysaver.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrivia.instastorysaver.BaseActivity
import com.galrivia.instastorysaver.BaseActivity.AdCompletionListener
import com.galrivia.instastorysaver.HighlightActivity
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.ViewIds
import com.galrivia.instastorysaver.adapter.HighlightAdapter
import com.galrivia.instastorysaver.adapter.UserStoryItemsAdapter
import com.galrivia.instastorysaver.model.StoryItem
import com.galrivia.instastorysaver.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PagerStoryFragment : RewardedAdFragment() {

    /**
     * Set by newInstance. Its id drives both fetches, and its name and picture fields are copied
     * into every StoryItem built here.
     */
    var user: User? = null
    private var selectionMode = false
    /**
     * Stops a second story tap from starting another interstitial while one is pending. It is
     * cleared only inside proceed, after the viewer dialog is shown.
     */
    private var busy = false

    private fun loadUserHighlights() {
        // The fetch runs off the main thread, and the result is applied inside Dispatchers.Main
        // because views may only be touched there.
        GlobalScope.launch {
            val highlights = utils?.getHighlights(user?.id)

            withContext(Dispatchers.Main) {
                // Only an empty list hides the row. A null result does not match size == 0, so the
                // row stays visible and gets an adapter built from null.
                if (highlights?.size == 0)
                {
                    // If the fragment's view is gone by the time the fetch returns, view is null
                    // and each update here is skipped.
                    this@PagerStoryFragment.view?.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView)?.visibility =
                        View.GONE
                }

                val highlightRecycler =
                    this@PagerStoryFragment.view?.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView)

                highlightRecycler?.adapter = HighlightAdapter(highlights) { highlight ->
                    (requireActivity() as BaseActivity).showInterstitial(object : AdCompletionListener {
                        override fun proceed() {
                            val i = Intent(
                                context,
                                HighlightActivity::class.java
                            )
                            i.putExtra("highlight", highlight)
                            i.putExtra("user", user)
                            startActivity(i)
                        }
                    })
                }
            }

        }

    }

    private fun loadUserStories() {

        GlobalScope.launch {
            val stories = utils?.getStories(user?.id, context)

            withContext(Dispatchers.Main) {

                val progress =
                    this@PagerStoryFragment.view?.findViewById<ProgressBar>(ViewIds.loadmore_progress)
                // The spinner hides whatever the result is. A null list does not match size == 0,
                // so it falls into the else branch rather than showing the empty view.
                progress?.visibility = View.GONE

                if (stories?.size == 0) {
                    val empty =
                        this@PagerStoryFragment.view?.findViewById<RelativeLayout>(ViewIds.lyt_empty)
                    empty?.visibility = View.VISIBLE
                } else {
                    val userStoryItemsRecyclerView =
                        this@PagerStoryFragment.view?.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView)

                    userStoryItemsRecyclerView?.adapter = UserStoryItemsAdapter(stories) { story ->
                        if (!busy) {
                            busy = true
                            (requireActivity() as BaseActivity).showInterstitial(object : AdCompletionListener {
                                override fun proceed() {
                                    val item = StoryItem()
                                    item.id = story?.id
                                    // A mediaType of 1 marks a video, giving type GraphVideo and
                                    // isVideo true. Any other value, or a null story, gives
                                    // GraphImage and isVideo false.
                                    item.type = if (story?.mediaType == 1) "GraphVideo" else "GraphImage"
                                    item.timestamp = story?.timestamp

                                    item.isVideo = story?.mediaType == 1
                                    item.displayUrl = story?.displayUrl
                                    // In Kotlin, toString on a null thumbnailUrl yields the text
                                    // "null" rather than null.
                                    item.thumbnailUrl = story?.thumbnailUrl.toString()

                                    item.username = user?.username
                                    item.fullName = user?.fullName
                                    item.profilePicUrl = user?.profilePicUrl

                                    val viewer = PostViewFragment.newInstance(item)

                                    // The viewer is shown on childFragmentManager, so the dialog
                                    // is owned by this fragment.
                                    viewer.show(childFragmentManager, "PostViewFragment")

                                    busy = false
                                }
                            })

                        }
                    }
                }
            }
        }

    }

    companion object {

        /**
         * Assigns user to the public field on the new instance. The loads read it when
         * onCreateView runs.
         */
        fun newInstance(user: User?): PagerStoryFragment {
            val fragment = PagerStoryFragment()
            fragment.user = user

            return fragment
        }
    }

    /**
     * Undoes enterSelectionMode: it resumes the story adapter and hides the download button. It
     * also restores the back icon when the parent is a UserDetailFragment.
     */
    override fun exitSelectionMode() {
        super.exitSelectionMode()

        val adapter =
            (view?.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView)?.adapter) as UserStoryItemsAdapter?

        adapter?.resume()

        view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.GONE

        val parent = parentFragment
        if (parent is UserDetailFragment) {
            parent.showBackIcon()
        }

        // Ads stay disabled from enterSelectionMode until the next exitSelectionMode, since
        // isAdsDisabled() reports this flag.
        selectionMode = false
    }

    /**
     * True only between enterSelectionMode and the following exitSelectionMode.
     */
    override fun isAdsDisabled(): Boolean {
        return selectionMode
    }

    /**
     * The base class call runs first. After it, this pauses the story adapter and reveals the
     * download button.
     */
    override fun enterSelectionMode() {
        super.enterSelectionMode()

        // No adapter is set before the stories have loaded.
        val adapter =
            (view?.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView)?.adapter) as UserStoryItemsAdapter?

        adapter?.pause()

        view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.VISIBLE

        selectionMode = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val fragView = inflater.inflate(R.layout.fragment_pager_post, container, false)

        // Stories appear three per row. Highlights use the horizontal list set up below.
        fragView.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView)?.layoutManager =
            GridLayoutManager(
                context,
                3
            )

        val horizontalLayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        fragView.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView).layoutManager =
            horizontalLayoutManager

        fragView.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView).visibility =
            View.VISIBLE

        // Downloads run only once the rewarded ad's callback fires. The progress dialog opened
        // there stays up until the background work finishes.
        fragView.findViewById<LinearLayout>(ViewIds.btn_download).setOnClickListener {
            showRewardedAd {
                val dialog = showProgressDialog()

                // Item conversion and download requests run on a background coroutine, so the main
                // thread stays free while the dialog is shown.
                GlobalScope.launch {
                    val adapter =
                        (fragView.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView)?.adapter) as UserStoryItemsAdapter?

                    val stories = adapter?.getItems().orEmpty()

                    val items = arrayListOf<StoryItem>()

                    stories.forEach {
                        val story = StoryItem()
                        story.id = it.id
                        // This uses the same mapping as the story tap: mediaType 1 gives a
                        // GraphVideo item, anything else gives GraphImage.
                        story.type = if (it.mediaType == 1) "GraphVideo" else "GraphImage"
                        story.timestamp = it.timestamp

                        story.isVideo = it.mediaType == 1
                        story.displayUrl = it.displayUrl
                        story.thumbnailUrl = it.thumbnailUrl.toString()

                        story.username = user?.username
                        story.fullName = user?.fullName
                        story.profilePicUrl = user?.profilePicUrl

                        items.add(story)
                    }

                    // Download only the stories that are not saved yet, while the screen is shown
                    for (i in items.indices) {
                        (activity as BaseActivity?)?.checkStoryExists(items[i].url) { exists ->

                            if (!exists) {
                                (activity as BaseActivity?)?.downloadFile(items[i])
                            }
                        }
                    }

                    withContext(Dispatchers.Main) {
                        // This runs after every checkStoryExists call has been issued. Leaving
                        // selection mode resumes the adapter, hides the button and turns ads back
                        // on before the dialog closes.
                        this@PagerStoryFragment.exitSelectionMode()

                        dialog.dismiss()
                    }
                }
            }
        }

        // Both loads start before the view is returned. Their main-thread parts read this
        // fragment's view, which is set from the value returned here.
        loadUserStories()

        loadUserHighlights()

        return fragView
    }

}
