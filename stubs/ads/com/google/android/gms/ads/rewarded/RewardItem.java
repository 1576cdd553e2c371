// Stand-in for the Google Mobile Ads SDK interface RewardItem: the reward a user earns from a rewarded ad.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
