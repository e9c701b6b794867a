// Stand-in for Google Mobile Ads' FullScreenContentCallback (the served play-services-ads lacks the API the app uses): callbacks of a shown full-screen ad.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
