/* Stand-in for Google Mobile Ads' OnUserEarnedRewardListener (not served). */
package com.google.android.gms.ads.rewarded;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
