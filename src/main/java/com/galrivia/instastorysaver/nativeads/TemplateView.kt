/*
 * A FrameLayout that builds its only child, a small label, in code, so it needs no layout file. It
 * shows or hides itself depending on whether an ad is set, keeping the ad and the styles it is
 * given.
 */
package com.galrivia.instastorysaver.nativeads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * The app's native-ad row. It stays hidden (GONE) until [setNativeAd] gets an ad; with an ad it
 * shows a small "Ad" label, built in code.
 */
class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var nativeAd: UnifiedNativeAd? = null
    private var styles: NativeAdStyles? = null

    private val adLabel = TextView(context).apply {
        text = "Ad"
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.parseColor("#FFCC66"))
        // Four density-independent pixels; at density 2.75 this gives 11 px after toInt truncates.
        val pad = (4 * resources.displayMetrics.density).toInt()
        setPadding(pad, 0, pad, 0)
    }

    init {
        // The label keeps its natural size and is pinned to the top start corner.
        addView(
            adLabel,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.TOP)
        )
        // GONE takes no space in the parent layout, so the row collapses until setNativeAd
        // receives a non-null ad.
        visibility = View.GONE
    }

    fun setStyles(styles: NativeAdStyles) {
        this.styles = styles
    }

    fun setNativeAd(nativeAd: UnifiedNativeAd?) {
        this.nativeAd = nativeAd
        // Passing null hides the row again and clears the held ad reference.
        visibility = if (nativeAd == null) View.GONE else View.VISIBLE
    }
}
