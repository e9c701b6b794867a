// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (the served play-services-ads lacks the API the app uses).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
