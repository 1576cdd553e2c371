// Stand-in for the Google Mobile Ads SDK interface OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization;

/** Told once MobileAds.initialize has finished. */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
