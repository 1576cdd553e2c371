package com.galrivia.instastorysaver.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.model.StoryReelItem
import com.galrivia.instastorysaver.utils.ImageLoader
import com.google.android.material.checkbox.MaterialCheckBox

/**
 * The grid of a user's current stories. pause() enters selection mode (checkboxes shown, a tap
 * toggles the row's checkbox), resume() leaves it and forgets the selection; getItems() returns
 * the selected stories.
 */
class UserStoryItemsAdapter(
    private val items: List<StoryReelItem>?,
    val onClickItem: (StoryReelItem?) -> Unit
) : RecyclerView.Adapter<UserStoryItemsAdapter.StoryViewHolder>() {
    private var selectionMode = false
    private val selectedPositions: ArrayList<Int> = ArrayList()

    class StoryViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    fun pause() {
        selectionMode = true
        // A full rebind is needed so that every visible checkbox changes its visibility.
        notifyDataSetChanged()
    }

    fun resume() {
        selectionMode = false
        selectedPositions.clear()
        notifyDataSetChanged()
    }

    /** The selected stories, in list order. */
    fun getItems(): List<StoryReelItem> =
        selectedPositions.sorted().mapNotNull { items?.getOrNull(it) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryViewHolder {
        return StoryViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_post_image, parent, false)
        )
    }

    override fun onBindViewHolder(holder: StoryViewHolder, position: Int) {
        val item = items?.getOrNull(position)
        // A video story's displayUrl is the video itself, so the thumbnail comes first.
        ImageLoader.loadImage(
            holder.rootView.findViewById<AppCompatImageView>(R.id.img_post),
            item?.thumbnailUrl ?: item?.displayUrl
        )

        val checkbox = holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox)
        // Detach the old listener first, or setting isChecked below would fire the previous row's
        // listener and change the selection.
        checkbox.setOnCheckedChangeListener(null)
        checkbox.isChecked = selectedPositions.contains(position)
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (!selectedPositions.contains(position)) selectedPositions.add(position)
            } else {
                selectedPositions.remove(position)
            }
        }
        checkbox.visibility = if (selectionMode) View.VISIBLE else View.GONE

        val indicator = holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator)
        if (item?.mediaType == 1) {
            indicator.visibility = View.VISIBLE
            indicator.setImageResource(R.drawable.ic_videocam_black_24dp)
        } else {
            indicator.visibility = View.GONE
        }

        // In selection mode a tap only flips the checkbox; its listener then updates the selection.
        holder.rootView.setOnClickListener {
            if (selectionMode) {
                checkbox.isChecked = !checkbox.isChecked
            } else {
                onClickItem(item)
            }
        }
    }

    override fun getItemCount(): Int = items?.size ?: 0
}
