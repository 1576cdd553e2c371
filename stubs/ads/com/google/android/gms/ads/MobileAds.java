// Stand-in for the Google Mobile Ads SDK class MobileAds: initialising does nothing; no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {}

    /** Posts onInitializationComplete (with an empty status) to the main looper, if a listener is given. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                listener.onInitializationComplete(new InitializationStatus() {});
            }
        });
    }
}
