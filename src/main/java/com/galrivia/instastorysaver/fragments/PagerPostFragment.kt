/*
 * Shows a user's posts in a three-column grid, pages more in on demand, and lets the user open one
 * post or select several and download them after a rewarded ad. loadUserTimeline fetches the first
 * page and builds the adapter, whose end-of-list callback calls loadNextPage using the cursor and
 * hasMore values that both loaders store. A tap either checks the item in selection mode or
 * fetches the full post and shows it in a dialog after an interstitial. Network calls run in
 * GlobalScope and switch to the main thread for list and view changes. enterSelectionMode and
 * exitSelectionMode toggle selectionMode, which isAdsDisabled also returns.
 */
package com.galrivia.instastorysaver.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrivia.instastorysaver.BaseActivity
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.ViewIds
import com.galrivia.instastorysaver.adapter.PostListAdapter
import com.galrivia.instastorysaver.model.StoryItem
import com.galrivia.instastorysaver.model.User
import com.google.android.material.checkbox.MaterialCheckBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PagerPostFragment : RewardedAdFragment() {
    companion object {
        fun newInstance(user: User?): PagerPostFragment {
            val fragment = PagerPostFragment()
            // profile is set on the instance: loadUserTimeline reads its username and loadNextPage
            // its id.
            fragment.profile = user
            return fragment
        }
    }
    var stories: ArrayList<StoryItem>? = null
    var profile: User? = null
    var adapter: PostListAdapter? = null
     private var loading = false
     /**
      * A null cursor means no next page is known, and the end-of-list callback then loads nothing.
      */
     private var nextPageCursor: String? = null
     private var hasMore: Boolean? = true
     private var selectionMode: Boolean = false
     /**
      * Set on a tap and cleared only inside the interstitial's proceed, so repeat taps are ignored
      * until the post dialog opens.
      */
     private var navigating: Boolean = false

    private fun loadNextPage() {
        // One page at a time: a call while a page is on its way is dropped.
        if (loading) return
        loading = true
        GlobalScope.launch {
            // Each call asks for the page after the stored cursor and replaces it with the new
            // endCursor; a null result nulls both cursor and hasMore, which stops later loads.
            val res = utils?.getUserPostsPage(nextPageCursor, profile?.id)
            nextPageCursor = res?.endCursor
            nextPageCursor?.let { Log.d("NEXTPAGECURSOR", it) }
            hasMore = res?.hasNextPage

            withContext(Dispatchers.Main) {
                loading = false
                // Taken before addAll so the inserted range starts at the first new index: with 12
                // stories and 12 new items the call is notifyItemRangeInserted(12, 12).
                val oldCount = stories?.size ?: 0
                res?.items?.let { stories?.addAll(it) }
                res?.items?.let { adapter?.notifyItemRangeInserted(oldCount, it.size) }


            }
        }
    }

    private fun loadUserTimeline(rootView: View) {
        GlobalScope.launch {
            // The first page is looked up by username, while later pages go by profile id.
            val res = utils?.getUserPosts(profile?.username)
            stories = res?.items
            nextPageCursor = res?.endCursor
            hasMore = res?.hasNextPage
            withContext(Dispatchers.Main) {
                rootView.findViewById<ProgressBar>(ViewIds.loadmore_progress)?.visibility = View.GONE
                // An empty list shows the empty layout and builds no adapter; a null list falls
                // through and still builds one.
                if (stories != null && stories?.isEmpty() == true) {
                    rootView.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility = View.VISIBLE
                    return@withContext
                }
                adapter = PostListAdapter(
                    stories,
                    { item, cb: MaterialCheckBox ->
                        if (selectionMode) {
                            // In selection mode a tap only ever checks the box; it never unchecks
                            // it.
                            cb.isChecked = true
                        } else if (!navigating) {
                            navigating = true
                            getPostAndNavigate(item)
                        }
                    },
                    {
                        // Called when the list reaches its end; both hasMore and a cursor are
                        // required.
                        if (hasMore == true) {
                            if (nextPageCursor != null) {
                                loadNextPage()
                            }
                        }
                    }
                )
                rootView.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView)?.adapter = adapter
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(
            R.layout.fragment_pager_post,
            container,
            false
        )
        // Three columns per row.
        val flowLayoutManager = GridLayoutManager(context, 3)
        val storyItemsRecyclerView = rootView.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView)
        storyItemsRecyclerView.layoutManager = flowLayoutManager
        loadUserTimeline(rootView)
        rootView.findViewById<LinearLayout>(ViewIds.btn_download).setOnClickListener {
            // After the ad, each selected post is fetched by shortcode and any null result is
            // skipped; each fetched post is downloaded only if checkStoryExists reports that it is
            // missing.
            showRewardedAd {
                val dialog = showProgressDialog()
                GlobalScope.launch {
                    val postItems: ArrayList<StoryItem> = ArrayList()
                    adapter?.selectedItems?.let { selected ->
                        for (i in selected.indices) {
                            utils?.getPost(selected[i]?.shortcode)?.let { postItems.add(it) }
                        }
                    }
                    // Once the screen is left there is no activity, and nothing more is started.
                    for (i in postItems.indices) {
                        (activity as BaseActivity?)?.checkStoryExists(postItems[i].url, exist = { it: Boolean ->
                            if (!it) {
                                (activity as BaseActivity?)?.downloadFile(postItems[i])
                            }
                        })

                    }
                    // Selection mode ends and the dialog closes once every post fetch has returned
                    // and every existence check has been started.
                    withContext(Dispatchers.Main) {
                        exitSelectionMode()
                        dialog.dismiss()
                    }
                }
            }
        }
        return rootView
    }

    private fun getPostAndNavigate(item: StoryItem?) {
        GlobalScope.launch {
            val post = utils?.getPost(item?.shortcode)
            withContext(Dispatchers.Main) {
                // requireActivity throws when the fragment is detached, so the interstitial is
                // skipped, and navigating stays true.
                if (isAdded) {
                    (requireActivity() as BaseActivity).showInterstitial(object : BaseActivity.AdCompletionListener {
                        override fun proceed() {
                            PostViewFragment.newInstance(post)
                                .show(parentFragmentManager, "PostViewFragment")
                            navigating = false
                        }
                    })
                }
            }
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun exitSelectionMode() {
        super.exitSelectionMode()
        adapter?.disableSelectionMode()
        // Hides the download button that enterSelectionMode showed.
        view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.GONE
        if (parentFragment is UserDetailFragment) {
            (parentFragment as UserDetailFragment).showBackIcon()
        }
        // selectionMode is true between enterSelectionMode and exitSelectionMode, and
        // isAdsDisabled returns it.
        selectionMode = false
    }
    /**
     * Ads are reported as disabled while selection mode is on.
     */
    override fun isAdsDisabled(): Boolean {
       return selectionMode
    }

    override fun enterSelectionMode() {
        super.enterSelectionMode()
        adapter?.enableSelectionMode()
        view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.VISIBLE
        selectionMode = true

    }
}
