/* Stand-in for Google Mobile Ads' MediationRewardedAd (not served). */
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {
    void showAd(Context context);
}
