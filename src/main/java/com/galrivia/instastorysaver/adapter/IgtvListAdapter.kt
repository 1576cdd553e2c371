/*
 * Binds a grid of IgtvItem thumbnails and adds a multi-select mode on top of it. Outside selection
 * mode a row tap goes to onClickItem; after enableSelectionMode a tap toggles the row's checkbox
 * instead. The checkbox listener keeps selectedPositions and selectedItems in step.
 * disableSelectionMode hides the checkboxes and empties both lists. Binding the last position
 * calls onBottomReached, which gives the caller a hook to load more rows.
 */
package com.galrivia.instastorysaver.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.ViewIds
import com.galrivia.instastorysaver.model.IgtvItem
import com.galrivia.instastorysaver.utils.ImageLoader
import com.google.android.material.checkbox.MaterialCheckBox

class IgtvListAdapter(
    private val items: List<IgtvItem?>?,
    val onClickItem: (post: IgtvItem?) -> Unit,
    private val onBottomReached: () -> Unit
) : RecyclerView.Adapter<IgtvListAdapter.IgtvViewHolder>() {
    var selectionMode = false
        private set
    /**
     * The checkbox listener adds and removes positions and items together, so the two lists
     * describe the same selection; a null item records its position but adds no item.
     */
    val selectedPositions: ArrayList<Int> = ArrayList()
    val selectedItems: ArrayList<IgtvItem> = ArrayList()

    fun enableSelectionMode() {
        selectionMode = true
        notifyDataSetChanged()
    }

    /**
     * notifyDataSetChanged only requests a rebind on a later layout pass, so the lists cleared
     * below are already empty when rows redraw, and every checkbox comes back unchecked.
     */
    fun disableSelectionMode() {
        selectionMode = false
        notifyDataSetChanged()
        selectedItems.clear()
        selectedPositions.clear()
    }

    override fun onBindViewHolder(holder: IgtvViewHolder, position: Int) {
        ImageLoader.loadImage(holder.rootView.findViewById<AppCompatImageView>(R.id.img_post), items?.get(position)?.imageUrl)
        holder.rootView.setOnClickListener {
            if (selectionMode){
                val checkbox = it.findViewById<MaterialCheckBox>(ViewIds.checkbox)
                checkbox.isChecked = !checkbox.isChecked
            }else{
                onClickItem.invoke(items?.get(position))
            }
        }
        // Drops the listener left over from an earlier bind of this recycled row before its
        // checked state is restored. Without this step, setting isChecked would fire that listener
        // and add or remove the position the row showed before.
        holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox).setOnCheckedChangeListener(null)
        if (selectedPositions.contains(position)){
            holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox).isChecked = true
        }else{
            holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox).isChecked = false
        }
        holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                selectedPositions.add(position)
                items?.get(position)?.let {
                    selectedItems.add(it)
                }
            }else{
                selectedPositions.remove(position)
                items?.get(position)?.let {
                    selectedItems.remove(it)
                }
            }
        }
        if (selectionMode){
            holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox).visibility = View.VISIBLE
        }else{
            holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox).visibility = View.GONE
        }
        // GraphVideo shows a camera badge and GraphSidecar shows a list badge; any other type, or
        // a null item, hides the badge.
        when (items?.get(position)?.mediaType) {
            "GraphVideo" -> {
                holder.rootView.findViewById<AppCompatImageView>(ViewIds.img_type_indicator).visibility = View.VISIBLE
                holder.rootView.findViewById<AppCompatImageView>(ViewIds.img_type_indicator).setImageResource(R.drawable.ic_videocam_black_24dp)
            }
            "GraphSidecar" -> {
                holder.rootView.findViewById<AppCompatImageView>(ViewIds.img_type_indicator).visibility = View.VISIBLE
                holder.rootView.findViewById<AppCompatImageView>(ViewIds.img_type_indicator).setImageResource(R.drawable.ic_post_list_white_24dp)
            }
            else -> {
                holder.rootView.findViewById<AppCompatImageView>(ViewIds.img_type_indicator).visibility = View.GONE
            }
        }
        // With 20 items, binding position 19 calls onBottomReached; it fires again each time that
        // last row is rebound, for example when scrolling back to it or after
        // notifyDataSetChanged.
        if (position == items?.size!! -1){
            onBottomReached.invoke()
        }
    }

    class IgtvViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IgtvViewHolder {
        return IgtvViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_igtv_list,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return if (items?.size != null) items.size else 0
    }
}
