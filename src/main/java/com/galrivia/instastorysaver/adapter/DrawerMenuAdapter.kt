/*
 * Shows a list of strings as clickable text rows in a RecyclerView and forwards each tap to an
 * optional AdapterView.OnItemClickListener, reporting the tapped TextView and its position.
 */
package com.galrivia.instastorysaver.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galrivia.instastorysaver.R

class DrawerMenuAdapter (
    private val myDataset: List<String>
) : RecyclerView.Adapter<DrawerMenuAdapter.DrawerMenuViewHolder>() {

    /**
     * This is read at click time, not at bind time, so a listener set after rows are bound still
     * receives taps; it stays null until setOnItemClickListener is called.
     */
    private var onItemClickListener: AdapterView.OnItemClickListener? = null

    override fun onBindViewHolder(holder: DrawerMenuViewHolder, position: Int) {
        holder.textView.text = myDataset[position]
        holder.textView.setOnClickListener {
            if (onItemClickListener != null) {
                val itemClickListener = onItemClickListener!!
                // No AdapterView exists here, so the parent is passed as null and the id is always
                // 0; only the view and the position carry data.
                itemClickListener.onItemClick(null, holder.textView, position, 0)
            }
        }
    }

    class DrawerMenuViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerMenuViewHolder {
        return DrawerMenuViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_drawer_menu_item,
                parent,
                false
            ) as TextView
        )
    }

    fun setOnItemClickListener(onItemClickListener: AdapterView.OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }
}
