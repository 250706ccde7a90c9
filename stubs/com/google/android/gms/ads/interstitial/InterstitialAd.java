/* Stand-in for Google Mobile Ads' InterstitialAd (not served); loads by the stand-in's unit id rule. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandIn;

public class InterstitialAd extends FullScreenAd {
    /**
     * The context and request are ignored in this stub, while the real load sends the request.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        StandIn.post(() -> {
            LoadAdError error = StandIn.check(adUnitId);
            if (error != null) callback.onAdFailedToLoad(error);
            else callback.onAdLoaded(new InterstitialAd());
        });
    }

    public void show(Activity activity) { present(activity); }
}
