// Stand-in for Google Mobile Ads' OnUserEarnedRewardListener (the served play-services-ads lacks the API the app uses).
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
