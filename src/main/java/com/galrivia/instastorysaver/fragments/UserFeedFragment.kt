/*
 * Shows a paged feed of story items for the user passed in the fragment arguments, and lets the
 * viewer download or share items and switch between saved accounts. Each page comes from
 * feedRepository.getPage on a GlobalScope coroutine and is handed to FeedAdapter on the main
 * thread. The first load, pull-to-refresh, endless scrolling and account switching all read and
 * write the same three fields: nextCursor, hasMore and isLoadingMore. Before API 29, downloads and
 * shares first check the storage permission, and pendingStory carries the item across the
 * permission dialog to onRequestPermissionsResult.
 */
package com.galrivia.instastorysaver.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galrivia.instastorysaver.BaseActivity
import com.galrivia.instastorysaver.LoginActivity
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.SplashActivity
import com.galrivia.instastorysaver.ViewIds
import com.galrivia.instastorysaver.adapter.FeedAdapter
import com.galrivia.instastorysaver.database.UserEntity
import com.galrivia.instastorysaver.model.StoryItem
import com.galrivia.instastorysaver.model.User
import com.galrivia.instastorysaver.popup.CategoryPopup
import com.galrivia.instastorysaver.utils.EndlessScrollListener
import com.galrivia.instastorysaver.utils.RefreshListener
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fragment is passed to FeedAdapter as its RefreshListener, so the adapter's onRefresh
 * callback continues paging from nextCursor instead of restarting at the first page.
 */
class UserFeedFragment : RewardedAdFragment(), RefreshListener {
    /**
     * Null before the first fetch and passed unchanged to getPage; after every fetch it becomes
     * page.endCursor, which is also null when the page itself is null.
     */
    private var nextCursor: String? = null
    /**
     * Read by EndlessScrollListener through isLoading(); onLoadMore sets it to true, and the
     * main-thread part of each page load sets it back to false.
     */
    private var isLoadingMore: Boolean = false
    /**
     * Request code 100 tags the storage permission request so onRequestPermissionsResult can
     * recognise its answer.
     */
    private val storagePermissionRequestCode = 100
    private var feedAdapter: FeedAdapter? = null
    private var users: ArrayList<StoryItem>? = null
    /**
     * The story to download once permission is granted; checkStoragePermission sets it to null so
     * that granting permission during a share does not start a download.
     */
    private var pendingStory: StoryItem? = null
    /**
     * Nullable because it copies page?.hasNextPage; a null page leaves it null, and onLoadMore
     * then stops paging because it only continues on an exact true.
     */
    private var hasMore: Boolean? = true
    /**
     * Returns true on API 29 and above, or when the permission is already granted; otherwise it
     * starts the request and returns false, so the caller does nothing and the user has to tap
     * again after granting.
     */
    private fun checkStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT > 28) {
            return true
        }

        // Previous to API 29, check if the app has the WRITE_EXTERNAL_STORAGE permission for API >= 23 and <= 28.
        if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            pendingStory = null
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                storagePermissionRequestCode
            )
            return false
        }
        return true
    }

    /**
     * Fetches the page after nextCursor on a background coroutine and updates the cursor and
     * hasMore there, before switching to the main thread to change the list.
     */
    fun loadNextPage() {
        GlobalScope.launch {
            val page = feedRepository?.getPage(nextCursor)
            hasMore = page?.hasNextPage
            nextCursor = page?.endCursor

            withContext(Dispatchers.Main) {
                // Pairs with the showLoader call that onLoadMore makes before its timer starts
                // this load; this step and the reset of isLoadingMore run even when the fetch
                // returns nothing.
                feedAdapter?.removeLastItem()
                isLoadingMore = false
                // The return@withContext skips only the addItems call when the page or its items
                // are null.
                feedAdapter?.addItems(page?.items ?: return@withContext)
            }
        }
    }

    /**
     * Releases every player on any scroll, however small; the cast means it may only be attached
     * to a RecyclerView whose adapter is a FeedAdapter.
     */
    class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val adapter = recyclerView.adapter as FeedAdapter
            adapter.releaseAllPlayers()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment's view is still available during onDestroyView, so the list and its adapter
        // can be found here to release the players.
        val adapter = view?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)
            ?.adapter as FeedAdapter
        adapter.releaseAllPlayers()
    }

    override fun onRefresh() {
        loadNextPage()
    }

    override fun onCreateView(

        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // When the base class already holds a view, that view is returned as is and nothing below
        // runs, so listeners and the first load are set up only for a freshly inflated layout.
        if (fragmentView != null) return fragmentView as View;
        val view = inflater.inflate(R.layout.fragment_user_feed, container, false)

        view.findViewById<ImageView>(ViewIds.nav_menu).setOnClickListener {
            activity?.onBackPressed()
        }


        // Pull-to-refresh restarts from the first page (getPage with no cursor), then clears the
        // adapter and replaces its contents instead of appending.
        view.findViewById<SwipeRefreshLayout>(ViewIds.swiperefresh).setOnRefreshListener {
            GlobalScope.launch {
                val page = feedRepository?.getPage()
                nextCursor = page?.endCursor
                if (nextCursor != null) Log.d("NEXTPAGECURSOR", nextCursor!!)
                hasMore = page?.hasNextPage
                withContext(Dispatchers.Main) {
                    view.findViewById<ProgressBar>(ViewIds.loadmore_progress).visibility =
                        View.GONE
                    isLoadingMore = false
                    feedAdapter?.clear()
                    page?.items?.let { feedAdapter?.addItems(it) }
                    view.findViewById<SwipeRefreshLayout>(ViewIds.swiperefresh).isRefreshing = false
                }
            }
        }

        view.findViewById<ImageView>(ViewIds.nav_downloads).setOnClickListener {
            findNavController().navigate(R.id.action_userFeedFragment_to_downloadStoryDialogFragment)
        }
        // Reads the "user" argument, the same key this fragment uses when it navigates to the user
        // detail screen.
        val user = arguments?.getSerializable("user") as User?
        val profilePhoto = view.findViewById<CircleImageView>(ViewIds.profile_photo)
        Picasso.get().load(user?.profilePicUrl).into(profilePhoto)
        view.findViewById<TextView>(ViewIds.tv_main_tool_fullname).text = user?.fullName
        view.findViewById<TextView>(ViewIds.tv_main_tool_username).text = user?.username
        users = ArrayList()

        // The three lambdas handle, in order, a download request, a share request and a tap on an
        // item's author.
        feedAdapter = FeedAdapter(users, {
            val baseActivity = activity as BaseActivity
            // Looks for the story by URL first; the download starts only when the story is absent,
            // and otherwise a toast says it already exists.
            baseActivity.checkStoryExists(it?.url) { storyExists ->
                if (!storyExists) {
                    downloadStory(it)
                } else {
                    Toast.makeText(
                        context,
                        getString(R.string.file_already_downloaded_warning),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }, { story, toInstagram, position ->

            if (checkStoragePermission()) {
                // Reached only after the permission check has passed; if that check had to start a
                // permission request, nothing is shared.
                val baseActivity = activity as BaseActivity
                if(toInstagram){
                    baseActivity.sharePost(story,true, position)
                }else{
                    baseActivity.sharePost(story,false, position)
                }
            }
        }, {
            // Builds a User from the story item's author fields so the detail screen receives the
            // same "user" argument shape this fragment reads.
            val user = User()
            user.id = it?.userId
            user.profilePicUrl = it?.profilePicUrl
            user.fullName = it?.fullName
            user.username = it?.username
            val bundle = bundleOf("user" to user)
            findNavController().navigate(
                R.id.action_userFeedFragment_to_userDetailFragment,
                bundle
            )
        }, this)
        val layoutManager = LinearLayoutManager(context)
        var usersRecyclerView = view.findViewById<RecyclerView>(ViewIds.userListRecyclerView)
        usersRecyclerView.layoutManager = layoutManager
        usersRecyclerView.adapter = feedAdapter
        // Continues paging when the scroll nears the end; isLoading() lets the listener skip calls
        // while a load is in progress.
        usersRecyclerView.addOnScrollListener(object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                isLoadingMore = true
                // isLoadingMore is set before this check, so when hasMore is false or null no
                // loader is shown and no page is fetched.
                if (hasMore != null && hasMore == true) {
                    feedAdapter?.showLoader()
                    // Waits 1000 ms on a non-daemon timer thread before fetching; loadNextPage
                    // does its work in a coroutine, so the timer thread never touches views. The
                    // timer's thread ends once it has started the load.
                    val timer = Timer("SettingUp", false)
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            loadNextPage()
                            timer.cancel()
                        }
                    }, 1000)
                }
            }

            // Reports the flag that onLoadMore sets and the page loaders clear.
            override fun isLoading(): Boolean {
                return isLoadingMore
            }
        })

        // A second scroll listener, separate from paging, that releases the media players while
        // the list moves.
        view.findViewById<RecyclerView>(ViewIds.userListRecyclerView)
            .addOnScrollListener(UserFeedFragment.ScrollListener())

        // First load: it hides the full-screen progress bar and appends the first page to the
        // empty adapter.
        GlobalScope.launch {
            val page = feedRepository?.getPage()
            nextCursor = page?.endCursor
            if (nextCursor != null) Log.d("NEXTPAGECURSOR", nextCursor!!)
            hasMore = page?.hasNextPage
            withContext(Dispatchers.Main) {
                view.findViewById<ProgressBar>(ViewIds.loadmore_progress).visibility = View.GONE
                page?.items?.let { feedAdapter?.addItems(it) }
            }
        }
        // The profile photo and the name row both open the account menu; the account list is read
        // off the main thread, and the work is skipped if the fragment is no longer attached.
        profilePhoto?.setOnClickListener {
            GlobalScope.launch {
                if(!isAdded) return@launch
                val accounts =
                    (activity as BaseActivity).database?.userDao?.getAll()
                withContext(Dispatchers.Main) {
                    showCategoryMenu(accounts)
                }
            }
        }
        view.findViewById<LinearLayout>(ViewIds.lyt_user_name)?.setOnClickListener {
            GlobalScope.launch {
                if(!isAdded) return@launch
                val accounts =
                    (activity as BaseActivity).database?.userDao?.getAll()
                withContext(Dispatchers.Main) {
                    showCategoryMenu(accounts)
                }
            }
        }

        return view
    }

    /**
     * A value of 1 from the popup opens LoginActivity; any other value deactivates the account
     * stored under "CurrentUserId" and then switches to the first remaining account or, if none
     * remain, goes to SplashActivity.
     */
    private fun showCategoryMenu(users: List<UserEntity>?) {
        val userPopup = CategoryPopup(context, users, {
            if (it == 1) {
                startActivity(Intent(context, LoginActivity::class.java))
            } else {
                GlobalScope.launch {
                    if(!isAdded) return@launch
                    // Defaults to 0 when no current account id has been stored.
                    val lastSelectedId = appDelegate?.getInt("CurrentUserId", 0)
                    (activity as BaseActivity).database?.userDao?.deactivateUser(lastSelectedId)
                    var newList =
                        (activity as BaseActivity).database?.userDao?.getAll()
                    // When accounts remain, the first one is marked selected and its cookies, id
                    // and username are stored before the list is saved and the activity recreated.
                    // For example, with accounts A and B left, A becomes current.
                    if (!newList.isNullOrEmpty()) {
                        newList!![0].apply {
                            isSelected = true
                        }
                        val cookies = newList!![0]?.cookies
                        if (cookies != null) {
                            appDelegate?.putString("InstaCookies", cookies)
                        }
                        appDelegate?.putInt("CurrentUserId", newList!![0]?.id as Int)
                        val username = newList!![0]?.username
                        if (username != null) {
                            appDelegate?.putString("CurrentUserName", username)
                        }
                        (activity as BaseActivity).database?.userDao?.insertAll(newList!!)
                        appDelegate?.remove("CurrentUserList")
                        withContext(Dispatchers.Main) {
                            activity?.recreate()
                        }
                    } else {

                        // With no accounts left, the stored list and cookies are removed before
                        // SplashActivity starts and this activity finishes.
                        appDelegate?.remove("CurrentUserList")
                        appDelegate?.remove("InstaCookies")
                        withContext(Dispatchers.Main) {
                            startActivity(
                                Intent(
                                    context,
                                    SplashActivity::class.java
                                )
                            )

                            activity?.finish()
                        }
                    }
                }
            }
        }
        )

        with(userPopup) {
            this.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
            // Half the screen width, so a 1080-pixel-wide display gives a popup 540 pixels wide.
            this.width = resources.displayMetrics.widthPixels / 2
            this.isOutsideTouchable = true
            this.isFocusable = true
            this.showAsDropDown(view?.findViewById<CircleImageView>(ViewIds.profile_photo))

            // Marks as selected only the account whose pk matches the chosen one. For example, for
            // accounts with pk 1, 2 and 3 and a choice of 2, only the second is flagged.
            this.setOnUserSelectedListener { _, userList, selectedUser ->
                userList?.forEach { user ->
                    if (user.pk == selectedUser?.pk) {
                        user.isSelected = true
                    } else {
                        user.isSelected = false
                    }
                }

                // Each value is written only when present, so a missing username or cookie leaves
                // the earlier stored value in place.
                if (selectedUser != null) {
                    appDelegate?.putInt("CurrentUserId", selectedUser.id)
                }
                if (selectedUser != null) {
                    selectedUser.username?.let { appDelegate?.putString("CurrentUserName", it) }
                }
                if (selectedUser != null) {
                    selectedUser.cookies?.let { appDelegate?.putString("InstaCookies", it) }
                }
                appDelegate?.remove("CurrentUserList")

                // Saves the new selection, runs getRefreshedUtils, then reloads the first page,
                // all off the main thread.
                GlobalScope.launch {
                    if(!isAdded) return@launch
                    (activity as BaseActivity).database?.userDao?.insertAll(userList)
                    getRefreshedUtils()
                    val page = feedRepository?.getPage()
                    nextCursor = page?.endCursor
                    if (nextCursor != null) Log.d("NEXTPAGECURSOR", nextCursor!!)
                    hasMore = page?.hasNextPage
                    withContext(Dispatchers.Main) {
                        // The popup is dismissed only after the new page has arrived, and the
                        // header then shows the chosen account.
                        this@with.dismiss()
                        Picasso.get().load(selectedUser?.profilePicUrl)
                            .into(view?.findViewById<CircleImageView>(ViewIds.profile_photo))
                        view?.findViewById<TextView>(ViewIds.tv_main_tool_fullname)?.text =
                            selectedUser?.fullName
                        view?.findViewById<TextView>(ViewIds.tv_main_tool_username)?.text =
                            selectedUser?.username
                        view?.findViewById<ProgressBar>(ViewIds.loadmore_progress)?.visibility =
                            View.GONE
                        isLoadingMore = false
                        feedAdapter?.clear()
                        page?.items?.let { feedAdapter?.addItems(it) }
                    }
                }


            }
        }
    }

    /**
     * On API 29 and above it downloads straight away; from API 23 to 28 without permission, it
     * keeps the story and requests permission; in every other case it downloads straight away.
     */
    private fun downloadStory(story: StoryItem?) {
        if (Build.VERSION.SDK_INT > 28) {
            (activity as BaseActivity).downloadFile(story)
        } else if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            // Kept so that onRequestPermissionsResult can resume this download once the user
            // grants permission.
            pendingStory = story
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                storagePermissionRequestCode
            )
        } else {
            (activity as BaseActivity).downloadFile(story)
        }
    }

    /**
     * On a grant it downloads pendingStory if one is set, and a grant that follows a share request
     * downloads nothing; any other result, including an empty grant array, shows the
     * permission-denied toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        if (requestCode == storagePermissionRequestCode && (grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // permission granted

            if (pendingStory != null) {
                (activity as BaseActivity).downloadFile(pendingStory)
            }
        } else {
            // notify user we can't write file to storage
            Toast.makeText(
                context,
                getString(R.string.permission_denied_warning),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
