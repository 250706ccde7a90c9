/*
 * Stand-in for the Adrop ads SDK's banner view (host program, not served): a real FrameLayout
 * carrying the fields the backfill library reads.
 */
package io.adrop.ads.banner

import android.content.Context
import android.util.SizeF
import android.widget.FrameLayout

class AdropBanner(context: Context, val unitId: String) : FrameLayout(context) {
    var adSize: SizeF? = null
    var listener: AdropBannerListener? = null
    var txId: String? = null
    var isBackfilled: Boolean = false
}

interface AdropBannerListener {
    fun onAdReceived(banner: AdropBanner) {}
    fun onAdClicked(banner: AdropBanner) {}
    fun onAdImpression(banner: AdropBanner) {}
}
