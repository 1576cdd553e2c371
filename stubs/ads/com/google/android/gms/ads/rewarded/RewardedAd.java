// Stand-in for the Google Mobile Ads SDK class RewardedAd: no ad ever loads, so it never shows.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private final String adUnitId;

    /** context may be null. */
    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Never loads: posts onRewardedAdFailedToLoad(3) to the callback, if any. */
    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                callback.onRewardedAdFailedToLoad(3 /* no fill */);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    /** activity may be null. Nothing is ever loaded, so nothing is shown and the callback is not called. */
    public void show(Activity activity, RewardedAdCallback callback) {}
}
