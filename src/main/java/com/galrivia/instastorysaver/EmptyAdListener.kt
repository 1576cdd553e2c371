/*
 * Shared listener for MobileAds.initialize in BaseActivity.onCreate; nothing waits on it, so ads
 * load without awaiting initialization.
 */
package com.galrivia.instastorysaver

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/* Ignores the result of the ads initialization */
internal object EmptyAdListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus?) {}
}
