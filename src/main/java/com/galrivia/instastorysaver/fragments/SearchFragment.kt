/*
 * Lets the user search for accounts and pick one from a list. Each edit of the search view's text
 * longer than two characters cancels any running search and starts a new coroutine. That coroutine
 * calls utils?.search and refills the shared searchResults list on the main thread, and the
 * UserListAdapter displays that list. Tapping a public account navigates to the detail screen with
 * the User in a bundle, while any other tap opens the profile outside the app. Closing the search
 * view while the fragment is resumed pops the screen, and onPause closes it first.
 */
package com.galrivia.instastorysaver.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.ViewIds
import com.galrivia.instastorysaver.adapter.UserListAdapter
import com.galrivia.instastorysaver.model.User
import com.ferfalk.simplesearchview.SimpleSearchView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchFragment : RewardedAdFragment() {


    /**
     * Handle of the newest running search, set back to null when that search finishes on the main
     * thread.
     */
    private var searchJob: Job? = null
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private var searchResults: ArrayList<User>? = null
    private var adapter: UserListAdapter? = null

    /**
     * Tries the Instagram app first by restricting the view intent to its package. If no activity
     * in that package takes it, ActivityNotFoundException sends the plain profile URL to any other
     * handler, such as a browser.
     */
    private fun openInstagramProfile(username: String?) {
        val uri = Uri.parse("http://instagram.com/_u/$username")
        val intent = Intent(Intent.ACTION_VIEW, uri)

        intent.setPackage("com.instagram.android")

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/$username")
                )
            )
        }

    }

    fun getSearchJob(): Job? {
        return searchJob
    }

    fun getSearchResults(): ArrayList<User>? {
        return searchResults
    }

    fun getAdapter(): UserListAdapter? {
        return adapter
    }


    override fun onPause() {
        super.onPause()
        view?.findViewById<SimpleSearchView>(ViewIds.searchView)?.closeSearch()
    }

    // Hides the soft keyboard, using a throwaway view when nothing has focus
    fun hideKeyboard() {
        val imm =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow((activity?.currentFocus ?: View(activity)).windowToken, 0)
    }


    /**
     * Only swaps the stored handle; a job being replaced here is not cancelled.
     */
    fun setSearchJob(searchJob: Job?) {
        this.searchJob = searchJob
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // When getRootView() returns a view it is reused as is, so the list, adapter and listeners
        // below are created only for a fresh inflation.
        val _view = getRootView()
        if (_view != null) return _view

        val v = inflater.inflate(R.layout.fragment_search, container, false)
        val searchListRecyclerView = v.findViewById<RecyclerView>(ViewIds.searchListRecyclerView)
        searchResults = ArrayList()

        adapter = UserListAdapter(searchResults!!,
            object : UserListAdapter.OnUserClickListener {
                override fun onUserClick(pos: Int, user: User?) {
                    hideKeyboard()
                    // For example, a user with isPublic false and isPrivate false still navigates.
                    // Only a null user, or one that is private and not public, goes to
                    // openInstagramProfile.
                    if (user != null && (user.isPublic || !user.isPrivate)) {
                        // public profile, can access its content
                        val bundle = bundleOf(
                            "user" to user
                        )
                        findNavController().navigate(
                            R.id.action_searchFragment_to_userDetailFragment, bundle
                        )
                    } else {
                        // private, can't do anything
                        openInstagramProfile(
                            user?.username
                        )
                    }
                }
            })

        searchListRecyclerView?.layoutManager = LinearLayoutManager(context)
        searchListRecyclerView?.adapter = adapter

        v.findViewById<SimpleSearchView>(ViewIds.searchView)
            ?.setOnSearchViewListener(object : SimpleSearchView.OnSearchViewListener {
                override fun onSearchViewClosedAnimation() {
                }

                override fun onSearchViewShownAnimation() {
                }

                override fun onSearchViewClosed() {
                    // leave the screen once the user closes the search view (onPause closes it
                    // too, while the screen is being left already)
                    if (isResumed) activity?.onBackPressed()
                }

                override fun onSearchViewShown() {
                }
            })

        v.findViewById<SimpleSearchView>(ViewIds.searchView)
            ?.setOnQueryTextListener(object : SimpleSearchView.OnQueryTextListener {

                override fun onQueryTextChange(newText: String?): Boolean {
                    // search only once more than two characters have been typed
                    if (newText?.length!! > 2) {
                        // The search runs off the main thread in GlobalScope, and its job is kept
                        // so a later query can cancel it: only the newest search fills the list.
                        searchJob?.cancel()
                        searchJob = GlobalScope.launch {
                            val users = utils?.search(
                                newText
                            )
                            // cancel() and this block both run on the main thread, and withContext
                            // checks for cancellation before running its block, so a search
                            // cancelled by a newer query never touches the list.
                            withContext(Dispatchers.Main) {
                                // The list is emptied even when users is null, for example when
                                // utils is null.
                                searchResults?.clear()
                                users?.let {
                                    searchResults?.addAll(
                                        it
                                    )
                                    adapter?.notifyDataSetChanged()
                                }
                                searchJob = null
                            }
                        }
                    } else {
                        // Typing back down to two characters, for example from "abc" to "ab",
                        // stops any pending search and empties the list right away.
                        searchJob?.cancel()
                        searchResults?.clear()
                        adapter?.notifyDataSetChanged()
                        // Just clear the list
                    }
                    // Returning true marks the text change as handled by this listener.
                    return true
                }

                override fun onQueryTextCleared(): Boolean {
                    return true
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }
            })

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
