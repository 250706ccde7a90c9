/*
 * Stand-in for the Adrop ads SDK's ad model (host program, not served).
 */
package io.adrop.ads.model

import android.view.View

data class AdropAdData(
    val id: String,
    val creativeId: String? = null,
    val adUnitId: String? = null,
    val adNetwork: String? = null,
    val type: Int = 0,
    val advertiser: String? = null,
    val body: String? = null,
    val headline: String? = null,
    val callToAction: String? = null,
    val iconUrl: String? = null,
    val coverUrl: String? = null,
    val backfillAdNetwork: String? = null,
    val providerNativeAd: Any? = null,
    val adView: View? = null,
    val starRating: Double? = null,
    val price: String? = null,
    val store: String? = null
)

enum class AdropErrorCode { ERROR_CODE_NETWORK, ERROR_CODE_INTERNAL, ERROR_CODE_AD_NO_FILL }
