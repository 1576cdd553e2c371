/*
 * Shows a user's IGTV videos in a three-column grid, fetching pages through utils on background
 * coroutines and applying the results on the main thread. The first page replaces items and
 * creates the adapter, whose two callbacks either open a tapped item or request the next page;
 * later pages are appended to the same list. The fields endCursor, hasNextPage, loading and
 * pendingNavigation are shared between these coroutines and keep repeated requests out. Selection
 * mode shows a download button that, after a rewarded ad, fetches the story for each selected item
 * and passes it to the activity for download.
 */
package com.galrivia.instastorysaver.fragments

import android.os.Bundle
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
import com.galrivia.instastorysaver.adapter.IgtvListAdapter
import com.galrivia.instastorysaver.model.IgtvItem
import com.galrivia.instastorysaver.model.StoryItem
import com.galrivia.instastorysaver.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PagerIgtvFragment : RewardedAdFragment() {
    var user: User? = null
    var items:ArrayList<IgtvItem>?=null
    private var endCursor:String?=null
    /**
     * Null counts as no further page, because every check compares it with true.
     */
    private var hasNextPage:Boolean? = true
    /**
     * Set before the coroutine starts and cleared on the main thread once the page has been
     * merged.
     */
    private var loading = false
    private var selectionMode = false
    /**
     * Blocks further taps from starting another fetch until the interstitial's proceed callback
     * clears it.
     */
    private var pendingNavigation = false
    var adapter:IgtvListAdapter?=null
    companion object{
        /**
         * The user is set on the field directly, and every page request uses user?.id.
         */
        fun newInstance(user:User?):PagerIgtvFragment{
            val fragment=PagerIgtvFragment()
            fragment.user = user
            return fragment
        }
    }

    private fun loadIGTV(v: View?){
        GlobalScope.launch {
        // If the page is null, items, endCursor and hasNextPage all become null, so the empty view
        // is skipped and the adapter is built with null items.
        utils?.getIgtvPage(user?.id).apply {
            this@PagerIgtvFragment.items=this?.items
            this@PagerIgtvFragment.endCursor=this?.endCursor
            this@PagerIgtvFragment.hasNextPage=this?.hasNextPage
        }
        withContext(Dispatchers.Main) {
        v?.findViewById<ProgressBar>(ViewIds.loadmore_progress)?.visibility= View.GONE
        if (items?.isEmpty() == true){
            v?.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility=View.VISIBLE
        }else{
            adapter= IgtvListAdapter(items,{ item ->
                if (!pendingNavigation){
                    pendingNavigation=true
                  getIGTVAndNavigate(item)
                }
            },{
                // The second callback asks for more only while the last page reported a next page.
                if (hasNextPage==true)loadNextPage()
            })
            v?.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView)?.adapter=adapter
        }
        }
        }
    }

    private fun loadNextPage() {
        // One page at a time: a call while a page is on its way is dropped.
        if (loading) return
        loading = true
        GlobalScope.launch {
            // Passes the cursor from the previous page so that the request continues where that
            // page ended.
            val page = utils?.getIgtvPage(user?.id,endCursor)
            endCursor=page?.endCursor
            hasNextPage=page?.hasNextPage
            withContext(Dispatchers.Main) {
                loading=false
                // The old size is the insert position: with 12 items and a new page of 9, the
                // adapter is told that positions 12 to 20 were inserted.
                val updateRange = items?.size
                page?.items?.let { items?.addAll(it) }
                // Notify only the range of the newly appended page.
                page?.items?.size?.let { adapter?.notifyItemRangeInserted(updateRange!!, it) }
            }
           }
        }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
val v=inflater.inflate(R.layout.fragment_pager_post,container,false)
        val layoutManager=GridLayoutManager(context,3)
        v.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView).layoutManager=layoutManager
        loadIGTV(v)
        v.findViewById<LinearLayout>(ViewIds.btn_download).setOnClickListener{
            // The download work runs only inside the callback that is given to showRewardedAd.
            showRewardedAd {
            val progressDialog= showProgressDialog()
            GlobalScope.launch {
            // mapNotNull drops any selected item whose story lookup returns null.
            val posts = adapter?.selectedItems?.mapNotNull { utils?.getStoryItem(it.id) }
                // Download each selected post that is not stored yet, while the screen is shown.
                posts?.forEach {
                    (activity as BaseActivity?)?.checkStoryExists(it.downloadUrl) { exists ->
                        if (!exists) {
                            (activity as BaseActivity?)?.downloadFile(it)
                        }
                    }
                }
                withContext(Dispatchers.Main) {
                exitSelectionMode()
                progressDialog.dismiss()
                }
            }
            }
        }
        return v
    }

    /**
     * Also clears selectionMode, which turns ads back on through isAdsDisabled, and restores the
     * parent's back icon when the parent is UserDetailFragment.
     */
    override fun exitSelectionMode() {
        super.exitSelectionMode()
        adapter?.disableSelectionMode()
        view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.GONE
        if (parentFragment is UserDetailFragment) (parentFragment as UserDetailFragment).showBackIcon()
        selectionMode = false
    }

    override fun enterSelectionMode() {
        super.enterSelectionMode()
        adapter?.enableSelectionMode()
        view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.VISIBLE
        selectionMode = true
    }

    override fun isAdsDisabled(): Boolean {
       return selectionMode
    }

    private fun getIGTVAndNavigate(item: IgtvItem?) {
        GlobalScope.launch {
        val igtvItem = utils?.getIgtvItem(item?.id)
        // Media fields come from the fetched item and owner fields from this fragment's user, so a
        // null fetch leaves every media field null.
        val fullStory = StoryItem().apply {
            caption = igtvItem?.caption
            id = igtvItem?.id
            timestamp = igtvItem?.timestamp
            isVideo = igtvItem?.isVideo
            thumbnailUrl = igtvItem?.thumbnailUrl
            videoUrl = igtvItem?.videoUrl
            mediaUrl = igtvItem?.mediaUrl
            mediaType = igtvItem?.mediaType
            isSponsored = igtvItem?.isSponsored
            shortcode = igtvItem?.shortcode
            ownerName = user?.fullName
            ownerUsername = user?.username
            ownerAvatar = user?.profilePicUrl
        }
        withContext(Dispatchers.Main) {
        // Skips showing anything when the fragment is no longer attached, since requireActivity
        // would throw.
        if (isAdded) {
        (requireActivity() as BaseActivity).showInterstitial(object : BaseActivity.AdCompletionListener {
            override fun proceed() {
                PostViewFragment.newInstance(fullStory).show(
                    childFragmentManager, "PostViewFragment"
                )
                pendingNavigation = false
            }
        })
        }
        }
        }
    }

}
