/*
 * Builds all of its content once, in the constructor, from the accounts list given then; later
 * changes to that list do not update the rows. Each row's click handler captures its own position
 * and account. The handler reads onUserSelected only when tapped, so setOnUserSelectedListener may
 * be called after construction. The add and remove entries always appear, whatever the list holds.
 */
package com.galrivia.instastorysaver.popup

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.database.UserEntity
import com.galrivia.instastorysaver.utils.load
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The accounts popup under the feed's profile picture: one row per stored account (the selected
 * one marked "Current"), then "Add account" (onAction(1)) and "Remove account" (onAction(0), for
 * the current account). Both actions close the popup first. A tap on an account row goes to the
 * listener set with setOnUserSelectedListener and leaves the popup open; the caller dismisses it.
 */
class CategoryPopup(
    context: Context?,
    private val users: List<UserEntity>?,
    private val onAction: (Int) -> Unit
) : PopupWindow(context) {

    /**
     * Null until set; a tap before then does nothing because of the safe call.
     */
    private var onUserSelected: ((position: Int, users: List<UserEntity>, selected: UserEntity?) -> Unit)? = null

    init {
        // A null context throws IllegalArgumentException here, before anything is inflated. It
        // also smart-casts context to non-null for the colour and density calls below.
        val inflater = LayoutInflater.from(requireNotNull(context))
        val view = inflater.inflate(R.layout.popup_category, null)
        val list = view.findViewById<LinearLayout>(R.id.popup_user_list)
        // A null or empty list leaves the account area empty and adds no rows.
        users?.forEachIndexed { position, user ->
            val row = inflater.inflate(R.layout.item_popup_user, list, false)
            row.findViewById<CircleImageView>(R.id.img_popup_avatar).load(user.profilePicUrl)
            row.findViewById<TextView>(R.id.tv_popup_username).text = user.username
            row.findViewById<TextView>(R.id.tv_popup_current).visibility =
                if (user.isSelected) View.VISIBLE else View.GONE
            // position is the row's index in users, so users[position] is the same account as
            // selected.
            row.setOnClickListener { onUserSelected?.invoke(position, users, user) }
            list.addView(row)
        }
        view.findViewById<TextView>(R.id.popup_add_account).setOnClickListener {
            dismiss()
            onAction(1)
        }
        view.findViewById<TextView>(R.id.popup_remove_account).setOnClickListener {
            dismiss()
            onAction(0)
        }
        contentView = view
        // A background lets outside touches close the popup on every API level.
        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.window_background)))
        // Eight dp of shadow depth in pixels, for example 24 px at density 3.
        elevation = 8 * context.resources.displayMetrics.density
    }

    fun setOnUserSelectedListener(listener: (position: Int, users: List<UserEntity>, selected: UserEntity?) -> Unit) {
        onUserSelected = listener
    }
}
