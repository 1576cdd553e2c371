/*
 * Tracks the selected page of a feed row's media slider. Each selection stores the page on the
 * FeedViewHolder for the share buttons, rewrites the index label and passes the page to the
 * slider's adapter. FeedAdapter installs one listener per sidecar bind, after clearing earlier
 * ones.
 */
package com.galrivia.instastorysaver.adapter

import android.annotation.SuppressLint
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.galrivia.instastorysaver.ViewIds

// Keeps the page index label and the slider position in sync with the selected page
class PageChangeListener(private val holder: RecyclerView.ViewHolder) : ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(state: Int) {}

    @SuppressLint("SetTextI18n")
    override fun onPageSelected(position: Int) {
        (holder as FeedAdapter.FeedViewHolder).currentPage = position
        // Pages are zero-based while the label is one-based, so page 2 of five media shows "3/5".
        // A null media list prints the count as null.
        val count = ((holder as FeedAdapter.FeedViewHolder).rootView.findViewById<ViewPager>(ViewIds.vp_item_feed_media).adapter
                as SliderPagerAdapter).mediaItems?.size
        (holder as FeedAdapter.FeedViewHolder).rootView.findViewById<TextView>(ViewIds.tv_item_feed_index).text =
                (position + 1).toString() + "/" + count
        ((holder as FeedAdapter.FeedViewHolder).rootView.findViewById<ViewPager>(ViewIds.vp_item_feed_media)
            .adapter as SliderPagerAdapter).setPosition(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }
}
