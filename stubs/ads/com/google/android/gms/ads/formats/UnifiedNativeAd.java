// Stand-in for the Google Mobile Ads SDK class UnifiedNativeAd: never instantiated, since no ad ever loads.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
