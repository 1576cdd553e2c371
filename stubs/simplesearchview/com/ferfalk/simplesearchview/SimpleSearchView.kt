// Stand-in for the SimpleSearchView library's SimpleSearchView: a plain search bar (text field + close button), no animations.
package com.ferfalk.simplesearchview

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

/**
 * A search bar built in code: a single-line text field and a close button. It starts open
 * (visible). Text changes, the IME search action and opening/closing are reported to the
 * listeners synchronously, on the thread that caused them. There is no animation, so the
 * `...Animation` callbacks of [OnSearchViewListener] are never called.
 */
class SimpleSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface OnQueryTextListener {
        fun onQueryTextSubmit(query: String?): Boolean
        fun onQueryTextChange(newText: String?): Boolean
        fun onQueryTextCleared(): Boolean
    }

    interface OnSearchViewListener {
        fun onSearchViewShown()
        fun onSearchViewClosed()
        fun onSearchViewShownAnimation()
        fun onSearchViewClosedAnimation()
    }

    val searchEditText: EditText = EditText(context).apply {
        hint = "Search"
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }

    private val closeButton = ImageButton(context).apply {
        setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        contentDescription = "Close search"
        setOnClickListener { closeSearch() }
    }

    private var queryListener: OnQueryTextListener? = null
    private var searchViewListener: OnSearchViewListener? = null
    private var wasEmpty = true

    var isSearchOpen: Boolean = true
        private set

    init {
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(searchEditText, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(closeButton, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                queryListener?.onQueryTextChange(text)
                if (text.isEmpty() && !wasEmpty) queryListener?.onQueryTextCleared()
                wasEmpty = text.isEmpty()
            }
        })
        searchEditText.setOnEditorActionListener { v, actionId, event ->
            val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                // The listener's Boolean result is ignored here and the bar stays open after a
                // submit, whereas in the library a false result lets the view handle the submit
                // itself and close the search.
                queryListener?.onQueryTextSubmit(v.text?.toString())
                true
            } else {
                false
            }
        }
    }

    fun setOnQueryTextListener(listener: OnQueryTextListener) {
        queryListener = listener
    }

    fun setOnSearchViewListener(listener: OnSearchViewListener) {
        searchViewListener = listener
    }

    /** Shows the bar and focuses the text field; tells the listener only if it was closed. */
    fun showSearch() {
        val wasOpen = isSearchOpen
        visibility = View.VISIBLE
        isSearchOpen = true
        searchEditText.requestFocus()
        if (!wasOpen) searchViewListener?.onSearchViewShown()
    }

    /** The bar opens whenever it comes on screen: the search screen shows it directly. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showSearch()
    }

    /** Hides the keyboard and the bar and tells the listener; does nothing if already closed. */
    fun closeSearch() {
        if (!isSearchOpen) return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(searchEditText.windowToken, 0)
        searchEditText.clearFocus()
        isSearchOpen = false
        visibility = View.GONE
        searchViewListener?.onSearchViewClosed()
    }
}
