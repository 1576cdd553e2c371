package com.galrivia.instastorysaver.nativeads

import android.graphics.drawable.ColorDrawable

/**
 * Look of the native-ad row shown by [TemplateView]. Only an optional background colour is
 * supported; build one with [Builder].
 */
class NativeAdStyles private constructor(val mainBackgroundColor: ColorDrawable?) {

    class Builder {
        private var mainBackgroundColor: ColorDrawable? = null

        fun withMainBackgroundColor(color: ColorDrawable?): Builder {
            mainBackgroundColor = color
            return this
        }

        fun build(): NativeAdStyles = NativeAdStyles(mainBackgroundColor)
    }
}
