package com.galrivia.instastorysaver.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.model.User
import com.galrivia.instastorysaver.utils.load
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The search results: each row shows a user's avatar, username and full name. The list is the
 * caller's own, changed in place before notifyDataSetChanged.
 */
class UserListAdapter(
    private val users: ArrayList<User>,
    private val listener: OnUserClickListener
) : RecyclerView.Adapter<UserListAdapter.UserViewHolder>() {

    interface OnUserClickListener {
        fun onUserClick(pos: Int, user: User?)
    }

    class UserViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        return UserViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_user_list, parent, false)
        )
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = users.getOrNull(position)
        holder.rootView.findViewById<CircleImageView>(R.id.img_user_avatar).load(user?.profilePicUrl)
        holder.rootView.findViewById<TextView>(R.id.tv_user_username).text = user?.username
        holder.rootView.findViewById<TextView>(R.id.tv_user_fullname).text = user?.fullName
        // The position is read at tap time, so a row bound before a list change reports its
        // current place.
        holder.rootView.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) listener.onUserClick(pos, users.getOrNull(pos))
        }
    }

    override fun getItemCount(): Int = users.size
}
