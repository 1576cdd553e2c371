/*
 * Shows the posts of one highlight in a three-column grid and lets the user select some of them
 * and download them. onCreateView reads the user and highlight from the arguments, starts a
 * background load of the highlight's posts and wires the buttons. When the load finishes, the
 * posts become the grid's adapter, and tapping one opens a PostViewFragment. The download icon
 * goes through onDownloadClick into enterSelectionMode. The download button then shows a rewarded
 * ad and passes each selected post, as a StoryItem, to the host BaseActivity. The selectionMode
 * flag decides whether the nav menu leaves selection or goes back.
 */
package com.galrivia.instastorysaver.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrivia.instastorysaver.BaseActivity
import com.galrivia.instastorysaver.DownloadedFilesActivity
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.ViewIds
import com.galrivia.instastorysaver.adapter.PostImageAdapter as HighlightItemsAdapter
import com.galrivia.instastorysaver.model.Highlight
import com.galrivia.instastorysaver.model.StoryItem
import com.galrivia.instastorysaver.model.User
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Relies on the inherited showRewardedAd, showProgressDialog, getRootView and utils.
 */
class HighlightFragment : RewardedAdFragment() {
    /**
     * Filled from the "highlight" argument in onCreateView, and null when that argument is absent.
     */
    private var highlight: Highlight? = null
    /**
     * Filled from the "user" argument and copied into every StoryItem built here, so StoryItem
     * user fields are null when no user was passed.
     */
    private var user: User? = null
    /**
     * True from enterSelectionMode until exitSelectionMode; the nav_menu click reads it to choose
     * between leaving selection and going back.
     */
    private var selectionMode = false
    /**
     * Matched in onRequestPermissionsResult; results carrying any other code fall into the denied
     * branch.
     */
    private val permissionRequestCode = 100
    /**
     * Above API 28 and below API 23 selection starts at once. On API 23 to 28 it starts only if
     * storage write permission is already granted. Otherwise it resumes from
     * onRequestPermissionsResult.
     */
    private fun onDownloadClick() {
        // Check permissions based on SDK version
        if (Build.VERSION.SDK_INT > 28) {
            // API 29 and above: no permission request
            enterSelectionMode()
            view?.findViewById<ImageView>(ViewIds.nav_menu)
                ?.setImageResource(R.drawable.ic_close_black_24dp)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 to 28: request the storage permission if it is missing
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The request is answered asynchronously, so selection mode is not entered on this
                // path.
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    permissionRequestCode
                )
            } else {
                // Permission already granted
                enterSelectionMode()
                view?.findViewById<ImageView>(ViewIds.nav_menu)
                    ?.setImageResource(R.drawable.ic_close_black_24dp)
            }
        } else {
            // Below API 23: no permission request
            enterSelectionMode()
            view?.findViewById<ImageView>(ViewIds.nav_menu)
                ?.setImageResource(R.drawable.ic_close_black_24dp)
        }

    }

    /**
     * Before the view exists, every lookup is null and only the flag changes.
     */
    override fun enterSelectionMode() {
        // The adapter is set once the items have loaded; until then there is nothing to select.
        (view?.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView)?.adapter
                as HighlightItemsAdapter?
        )?.startSelection()
        view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(ViewIds.nav_menu)
            ?.setImageResource(R.drawable.ic_close_black_24dp)
        selectionMode = true
    }

    /**
     * Read by the item click lambda at tap time, so it sees the user set in onCreateView even
     * though loading starts earlier.
     */
    fun getUser(): User? {
        return user
    }

    /**
     * Undoes enterSelectionMode: it clears the adapter's selection, hides the download button and
     * restores the back arrow.
     */
    override fun exitSelectionMode() {
        (view?.findViewById<RecyclerView>(
            ViewIds.userHighlightItemsRecyclerView
        )?.adapter as HighlightItemsAdapter?)?.exitSelection()
        view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.GONE
        view?.findViewById<ImageView>(ViewIds.nav_menu)
            ?.setImageResource(R.drawable.ic_arrow_back_black_24dp)
        selectionMode = false
    }

    private fun loadUserHighlights(highlightId: String?) {
        // GlobalScope is not tied to the fragment, so the fetch keeps running after the screen
        // closes. If the view is gone by then, the adapter is simply not set.
        GlobalScope.launch {
            // Yields null when utils is null, and that null is handed to the adapter as is.
            val posts = utils?.getHighlightPosts(highlightId)
            withContext(Dispatchers.Main) {
                val recyclerView = view?.findViewById<RecyclerView>(
                    ViewIds.userHighlightItemsRecyclerView
                )
                recyclerView?.adapter = HighlightItemsAdapter(
                    posts,
                    onClickItem = { post ->
                        var item = StoryItem().apply {
                            mediaUrl = post?.mediaUrl
                            type = post?.type
                            thumbnailUrl = post?.thumbnailUrl
                            id = post?.id
                            shortcode = post?.shortcode
                            caption = post?.caption
                            takenAt = post?.takenAt
                            userId = getUser()?.id
                            username = getUser()?.username
                            fullName = getUser()?.fullName
                            profilePicUrl = getUser()?.profilePicUrl
                        }
                        val bundle = bundleOf("post" to item)
                        PostViewFragment.newInstance(item).show(
                            parentFragmentManager, "PostViewFragment"
                        )
                    }
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
//      If rootView is already initialized, return it to avoid re-inflating the layout
        getRootView()?.let {
            return it
        }
        val rootView = inflater.inflate(
            R.layout.fragment_highlight,
            container, false
        )
        // Three columns per row.
        val layoutManager = GridLayoutManager(context, 3)
        val recyclerView = rootView.findViewById<RecyclerView>(
            ViewIds.userHighlightItemsRecyclerView
        )
        recyclerView.layoutManager = layoutManager

        rootView.findViewById<LinearLayout>(ViewIds.btn_download).setOnClickListener {
            // All download work runs inside the callback given to showRewardedAd.
            showRewardedAd {
                val dialog = showProgressDialog()
                // The conversion and download calls run off the main thread, while the dialog
                // stays up.
                GlobalScope.launch {
                    // The selection is read when the button is pressed. With no adapter the list
                    // is empty, nothing is downloaded, and the dialog is still dismissed.
                    val selectedPosts = (rootView.findViewById<RecyclerView>(
                        ViewIds.userHighlightItemsRecyclerView
                    )?.adapter as HighlightItemsAdapter?)?.selectedPosts.orEmpty()

                    // Convert PostItems to StoryItems first
                    val storyItems = selectedPosts.map { post ->
                        StoryItem().apply {
                            mediaUrl = post.mediaUrl
                            type = post.type
                            thumbnailUrl = post.thumbnailUrl
                            id = post.id
                            shortcode = post.shortcode
                            caption = post.caption
                            takenAt = post.takenAt
                            userId = user?.id
                            username = user?.username
                            fullName = user?.fullName
                            profilePicUrl = user?.profilePicUrl
                        }
                    }
                    // Only items that checkStoryExists reports as absent are downloaded, so files
                    // already saved are not fetched twice. Once the screen is left there is no
                    // activity, and nothing more is started.
                    storyItems.forEach { storyItem ->
                        (activity as BaseActivity?)?.checkStoryExists(
                            storyItem.mediaUrl
                        ) { exists ->
                            if (!exists) {
                                (activity as BaseActivity?)?.downloadFile(storyItem)
                            }
                        }
                    }
                    // UI changes go back to the main thread; this clears the selection and closes
                    // the progress dialog after the loop has issued every check.
                    withContext(Dispatchers.Main) {
                        exitSelectionMode()
                        dialog.dismiss()
                    }
                }
            }
        }
        // Argument keys "user" and "highlight". The highlight must be read before
        // loadUserHighlights, which takes its id.
        user = arguments?.getSerializable("user") as User?
        highlight = arguments?.getSerializable("highlight") as Highlight?
        loadUserHighlights(highlight?.id)
        rootView.findViewById<TextView>(
            ViewIds.tv_highlight_reel_title
        ).text = highlight?.title
        // In selection mode this icon is a close button; otherwise it triggers the activity's back
        // handling.
        rootView.findViewById<ImageView>(ViewIds.nav_menu).setOnClickListener {
            if (selectionMode) {
                exitSelectionMode()
            } else {
                activity?.onBackPressed()
            }
        }
        // Setup navigation menu
        rootView.findViewById<ImageView>(ViewIds.nav_downloads).setOnClickListener {
            // Opens the list of already downloaded files.
            val intent = Intent(context, DownloadedFilesActivity::class.java)
            startActivity(intent)

        }

        // Requests a banner ad each time the layout is inflated.
        val adView = rootView.findViewById<AdView>(ViewIds.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        // Entry point to selection mode, via the permission check.
        rootView.findViewById<ImageView>(ViewIds.nav_file_download).setOnClickListener {
            onDownloadClick()
        }
        return rootView
    }


    // Handles the result of the storage permission request
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first result is checked because only one permission is requested. An empty
        // result array counts as denied.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // Permission granted
            enterSelectionMode()
            view?.findViewById<ImageView>(ViewIds.nav_menu)
                ?.setImageResource(R.drawable.ic_close_black_24dp)
        } else {
            // Permission denied or another request
            Toast.makeText(
                context,
                getString(R.string.permission_denied_warning),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Only calls the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
