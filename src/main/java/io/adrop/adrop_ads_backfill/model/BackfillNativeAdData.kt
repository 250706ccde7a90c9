/*
 * Pairs a Google Mobile Ads NativeAd with its creative string and display fields, all of which
 * except the ad and creative may be null.
 */
package io.adrop.adrop_ads_backfill.model

import com.google.android.gms.ads.nativead.NativeAd

data class BackfillNativeAdData(
    val providerNativeAd: NativeAd,
    val creative: String,
    val headline: String?,
    val body: String?,
    val advertiser: String?,
    val callToAction: String?,
    val iconUrl: String?,
    val coverUrl: String?,
    val starRating: Double?,
    val price: String?,
    val store: String?
)
