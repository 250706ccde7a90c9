/* Stand-in for Google Mobile Ads' MediationAdCallback (not served). */
package com.google.android.gms.ads.mediation;

public interface MediationAdCallback {
    void onAdOpened();
    void onAdClosed();
    void reportAdClicked();
    void reportAdImpression();
}
