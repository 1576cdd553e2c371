// Stand-in for the Google Mobile Ads SDK class InterstitialAd: no ad ever loads, so it never shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** Never loads: posts onAdFailedToLoad(3) to the listener set at delivery time, if any. */
    public void loadAd(AdRequest request) {
        // There is no ad unit check here, unlike the real InterstitialAd, which throws
        // IllegalStateException when loadAd is called before setAdUnitId.
        main.post(new Runnable() {
            @Override public void run() {
                AdListener l = adListener;
                if (l != null) l.onAdFailedToLoad(3 /* no fill */);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is ever loaded, so nothing is shown. */
    public void show() {}
}
