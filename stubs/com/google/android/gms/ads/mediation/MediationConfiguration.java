/* Stand-in for Google Mobile Ads' MediationConfiguration (not served). */
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {}
