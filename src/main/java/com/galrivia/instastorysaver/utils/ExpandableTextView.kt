/*
 * A text view that switches maxLines between a fixed collapsed count and Int.MAX_VALUE, with an
 * end ellipsis marking cut text; only toggle changes isExpanded.
 */
package com.galrivia.instastorysaver.utils

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A caption that shows its first lines only until [toggle] expands it to its full length; a
 * second toggle collapses it again.
 */
class ExpandableTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    var isExpanded: Boolean = false
        private set

    init {
        // Set after the superclass has applied the XML attributes, so the view always starts
        // collapsed whatever the layout file says.
        maxLines = COLLAPSED_LINES
        ellipsize = TextUtils.TruncateAt.END
    }

    fun toggle() {
        isExpanded = !isExpanded
        maxLines = if (isExpanded) Int.MAX_VALUE else COLLAPSED_LINES
    }

    companion object {
        private const val COLLAPSED_LINES = 3
    }
}
