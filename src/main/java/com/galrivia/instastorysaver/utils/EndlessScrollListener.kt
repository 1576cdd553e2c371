/*
 * Subclasses implement onLoadMore to fetch and append the next page. They override isLoading so
 * that repeated scroll events while a page is on its way do not ask again. The page counter lives
 * in the listener and only ever grows.
 */
package com.galrivia.instastorysaver.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when the list is scrolled (or laid out) to within [THRESHOLD] rows of its
 * end, unless [isLoading] says a page is already on its way.
 */
abstract class EndlessScrollListener(private val layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {

    private var page = 0

    /** page counts the requests made so far, starting at 1; totalItemsCount is the item count then. */
    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    open fun isLoading(): Boolean = false

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val itemCount = layoutManager.itemCount
        // An empty list never asks for a page, so the first page has to be loaded some other way.
        if (itemCount == 0 || isLoading()) return
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        // Example: with 20 items (positions 0 to 19), the request fires once the last visible
        // position reaches 17, since 17 + 2 >= 19.
        if (lastVisible != RecyclerView.NO_POSITION && lastVisible + THRESHOLD >= itemCount - 1) {
            onLoadMore(++page, itemCount, recyclerView)
        }
    }

    companion object {
        private const val THRESHOLD = 2
    }
}
