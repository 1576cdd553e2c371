/*
 * Shows posts as an image grid with a selection mode in which each cell's checkbox picks posts.
 * startSelection shows the checkboxes, and exitSelection hides them and empties both selection
 * lists. While selection mode is on, a tap toggles the cell's checkbox; otherwise the tap goes to
 * onClickItem. The checkbox listener adds or removes a position and its post together, keeping
 * selectedPositions and selectedPosts in step.
 */
package com.galrivia.instastorysaver.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.model.PostItem
import com.galrivia.instastorysaver.utils.load
import com.google.android.material.checkbox.MaterialCheckBox

class PostImageAdapter(private val posts: List<PostItem>?, val onClickItem: (PostItem?)->Unit)
    : RecyclerView.Adapter<PostImageAdapter.PostViewHolder>() {
    /**
     * Read on every bind, so a change needs a full refresh, which both mode methods trigger.
     */
    private var selectionMode = false
    /**
     * Public so callers can read the choice; positions are held in the order they were checked.
     */
    val selectedPositions =arrayListOf<Int>()
    val selectedPosts = arrayListOf<PostItem>()

    class PostViewHolder(val rootView: View): RecyclerView.ViewHolder(rootView)

    fun startSelection() {
        selectionMode = true
        notifyDataSetChanged()
    }
    fun exitSelection() {
        selectionMode = false
        notifyDataSetChanged()
        selectedPosts.clear()
        selectedPositions.clear()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        val rootView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_post_image, parent, false)
        return PostViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        holder.rootView.findViewById<AppCompatImageView>(R.id.img_post)
            .load(posts?.get(position)?.imageUrl)

        // The old listener is cleared before isChecked is restored, so rebinding a recycled view
        // does not fire it and change the selection.
        holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).setOnCheckedChangeListener(null)
        if(selectedPositions.contains(position)){
            holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked = true
        }else{
            holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked = false
        }

        holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).setOnCheckedChangeListener{ _, isChecked ->
            if(isChecked) {
                selectedPositions.add(position)
                // let skips a null post, but the position is still added.
                posts?.get(position)?.let { selectedPosts.add(it) }
            } else {
                // Kotlin's remove on a list of Int takes an element, so this drops the value equal
                // to position, not the entry at that index.
                selectedPositions.remove(position)
                posts?.get(position)?.let { selectedPosts.remove(it) }
            }
        }

        if(selectionMode){
            holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).visibility = View.VISIBLE
        }else{
            holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).visibility = View.GONE
        }

        // "GraphStoryVideo" shows the indicator and "GraphStoryImage" hides it; any other type
        // leaves its visibility as it was.
        if (posts?.get(position)?.type == "GraphStoryVideo") {
            holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator).visibility = View.VISIBLE


        } else if (posts?.get(position)?.type == "GraphStoryImage") {

            holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator).visibility = View.GONE


        }

        holder.rootView.setOnClickListener { view ->
            if (selectionMode) {
                // Flipping the checkbox fires the listener above, so a tap in selection mode
                // updates both lists the same way a direct check does.
                view.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked =
                    !view.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked
            } else {
                onClickItem(posts?.get(position))
            }
        }
    }

    override fun getItemCount(): Int {
        return posts?.count()!!
    }

}
