/*
 * Handles taps on a feed row's expand/collapse button. It reads whether the row's caption is
 * currently expanded, sets the button icon for the state the caption is about to enter, and then
 * toggles the caption. The holder passed in must be a FeedAdapter.FeedViewHolder, because every
 * access casts it.
 */
package com.galrivia.instastorysaver.adapter

import android.view.View
import android.widget.ImageButton

import androidx.recyclerview.widget.RecyclerView

import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.ViewIds
import com.galrivia.instastorysaver.utils.ExpandableTextView

// Toggles the caption text and swaps the expand/collapse icon
internal class ExpandToggleListener(private val holder: RecyclerView.ViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        // The icon is picked before toggle() runs, so an expanded caption gets the expand-more
        // icon because it is about to collapse.
        if ((holder as FeedAdapter.FeedViewHolder).rootView.findViewById<ExpandableTextView>(ViewIds.expandable_text).isExpanded)
            (holder as FeedAdapter.FeedViewHolder).rootView.findViewById<ImageButton>(ViewIds.expand_collapse)
                .setImageResource(R.drawable.ic_expand_more_white_24dp)
        else
            (holder as FeedAdapter.FeedViewHolder).rootView.findViewById<ImageButton>(ViewIds.expand_collapse)
                .setImageResource(R.drawable.ic_expand_less_white_24dp)
        (holder as FeedAdapter.FeedViewHolder).rootView.findViewById<ExpandableTextView>(ViewIds.expandable_text).toggle()
    }
}
