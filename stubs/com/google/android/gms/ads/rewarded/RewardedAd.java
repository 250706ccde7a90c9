/*
 * Stand-in for Google Mobile Ads' RewardedAd (not served); loads by the stand-in's unit id rule,
 * keeps its server-side verification options and grants one reward item on a show.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandIn;

public class RewardedAd extends FullScreenAd {
    private ServerSideVerificationOptions serverSideVerificationOptions;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        StandIn.post(() -> {
            LoadAdError error = StandIn.check(adUnitId);
            if (error != null) callback.onAdFailedToLoad(error);
            else callback.onAdLoaded(new RewardedAd());
        });
    }

    public ServerSideVerificationOptions getServerSideVerificationOptions() { return serverSideVerificationOptions; }
    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) { this.serverSideVerificationOptions = options; }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (present(activity)) listener.onUserEarnedReward(new RewardItem(1, "reward"));
    }
}
