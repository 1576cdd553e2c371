// Stand-in for the Google Mobile Ads SDK interface InitializationStatus: carries no adapter data.
package com.google.android.gms.ads.initialization;

/** Result handed to {@link OnInitializationCompleteListener}; the stand-in's is always empty. */
public interface InitializationStatus {
}
