// Stand-in for the Google Mobile Ads SDK class AdView: a banner that stays empty (GONE); no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This starts GONE, unlike the real AdView, which keeps the View default of VISIBLE, so
        // here it never takes up space.
        setVisibility(View.GONE);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** Never loads: stays empty and posts onAdFailedToLoad(3) to the listener set at delivery time, if any. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                AdListener l = adListener;
                if (l != null) l.onAdFailedToLoad(3 /* no fill */);
            }
        });
    }
}
