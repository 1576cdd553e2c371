// Stand-in for the Google Mobile Ads SDK class NativeAdOptions: holds no options.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    private NativeAdOptions() {}

    public static class Builder {
        public Builder() {}

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
