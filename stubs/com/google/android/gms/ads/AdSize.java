// Stand-in for Google Mobile Ads' AdSize (the served play-services-ads lacks the API the app uses): only the smart banner size.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
