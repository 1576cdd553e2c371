package com.galrivia.instastorysaver.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import com.bumptech.glide.Glide
import com.galrivia.instastorysaver.R

/**
 * Loads pictures into image views with Glide. A url may be a remote address, a file path or a
 * content Uri; while loading, and when it fails, the view shows the placeholder.
 */
object ImageLoader {

    /** A null or empty url clears the view. */
    fun load(view: ImageView, url: String?) {
        if (url.isNullOrEmpty()) {
            Glide.with(view).clear(view)
            view.setImageDrawable(null)
            return
        }
        Glide.with(view)
            .load(url)
            .placeholder(R.drawable.ic_placeholder)
            .error(R.drawable.ic_placeholder)
            .into(view)
    }

    /** Same as [load]. */
    fun loadImage(view: ImageView, url: String?) = load(view, url)
}

/** Loads url into this view through [ImageLoader]. */
fun ImageView.load(url: String?) = ImageLoader.load(this, url)

/** Inflates layout with this group as the parent. */
fun ViewGroup.inflate(@LayoutRes layout: Int, attachToRoot: Boolean): View =
    LayoutInflater.from(context).inflate(layout, this, attachToRoot)
