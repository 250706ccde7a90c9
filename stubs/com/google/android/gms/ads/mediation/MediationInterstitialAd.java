/* Stand-in for Google Mobile Ads' MediationInterstitialAd (not served). */
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationInterstitialAd {
    void showAd(Context context);
}
