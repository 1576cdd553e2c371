/*
 * A style object with no settings; Builder only creates an empty instance.
 */
package com.galrivia.instastorysaver.nativeads

/** Look of the native-ad row shown by [TemplateView]: the default one, built with [Builder]. */
class NativeAdStyles private constructor() {

    class Builder {
        fun build(): NativeAdStyles = NativeAdStyles()
    }
}
