/* Stand-in for Google Mobile Ads' MediationBannerAdCallback (not served). */
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback extends MediationAdCallback {}
