// Stand-in for Google Mobile Ads' RewardItem (the served play-services-ads lacks the API the app uses): only the type; no reward is ever earned.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
