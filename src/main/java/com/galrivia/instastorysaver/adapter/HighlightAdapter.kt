/*
 * Lists highlight reels as a round cover image with a title and hands the tapped Highlight to
 * onClickItem. Each row is bound straight from the highlights list by its position.
 */
package com.galrivia.instastorysaver.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.model.Highlight
import com.galrivia.instastorysaver.utils.load
import de.hdodenhof.circleimageview.CircleImageView

class HighlightAdapter(
    private val highlights: List<Highlight>?,
    val onClickItem: (Highlight?)->Unit
)
    : RecyclerView.Adapter<HighlightAdapter.HighlightViewHolder>() {

    /**
     * Holds only its root view; child views are looked up on each bind.
     */
    class HighlightViewHolder(val rootView: View): RecyclerView.ViewHolder(rootView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HighlightViewHolder {
        val rootView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_highlight_reel, parent, false)
        return HighlightViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: HighlightViewHolder, position: Int) {
        // A null list or a null entry gives null to both the image load and the title.
        holder.rootView.findViewById<CircleImageView>(R.id.img_item_highlight)
            .load(highlights?.get(position)?.coverUrl)
        holder.rootView.findViewById<AppCompatTextView>(R.id.txt_title).text =
            highlights?.get(position)?.title

        // The click reads the list when tapped, using the position captured at bind time.
        holder.rootView.setOnClickListener {
            onClickItem(highlights?.get(position))
        }
    }

    override fun getItemCount(): Int {
        // A null highlights list, from a failed load, gives zero rows.
        return highlights?.count() ?: 0
    }
}
