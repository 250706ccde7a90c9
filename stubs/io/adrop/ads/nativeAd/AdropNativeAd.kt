/*
 * Stand-in for the Adrop ads SDK's native ad classes (host program, not served). The view keeps
 * the asset views the app gives it and, like the host, hands rendering of a backfilled ad to the
 * native ad view handler registered on the bridge.
 */
package io.adrop.ads.nativeAd

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.adrop.ads.AdropBackfillBridge
import io.adrop.ads.model.AdropAdData

enum class AdropAdChoicesPosition { TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT }

interface AdropNativeAdListener {
    fun onAdReceived(ad: AdropNativeAd) {}
    fun onAdClicked(ad: AdropNativeAd) {}
    fun onAdImpression(ad: AdropNativeAd) {}
}

class AdropNativeAd(val context: Context, val unitId: String) {
    var preferredAdChoicesPosition: AdropAdChoicesPosition = AdropAdChoicesPosition.TOP_RIGHT
    var listener: AdropNativeAdListener? = null
    var txId: String = ""
    var isBackfilled: Boolean = false
    var adData: AdropAdData? = null
}

class AdropMediaView(context: Context) : FrameLayout(context)

class AdropNativeAdView(context: Context) : FrameLayout(context) {
    var iconView: View? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var mediaView: AdropMediaView? = null
    var advertiserView: View? = null
    var callToActionView: View? = null
    var adAttributionView: View? = null
    var priceView: View? = null
    var watchedAd: AdropNativeAd? = null
        private set

    fun watchView(ad: AdropNativeAd) { watchedAd = ad }

    fun setNativeAd(ad: AdropNativeAd) {
        val handler = AdropBackfillBridge.getNativeAdViewHandler() ?: return
        if (!handler.canHandle(ad)) return
        handler.setupAdView(this, ad, iconView, headlineView, bodyView, mediaView, advertiserView,
            callToActionView, adAttributionView, priceView)
    }

    override fun performClick(): Boolean =
        AdropBackfillBridge.getNativeAdViewHandler()?.performClick(this) ?: super.performClick()

    fun destroy() { AdropBackfillBridge.getNativeAdViewHandler()?.destroy(this) }
}

interface AdropNativeAdViewHandler {
    fun canHandle(ad: AdropNativeAd): Boolean
    fun setupAdView(
        adView: AdropNativeAdView, ad: AdropNativeAd, iconView: View?, headlineView: View?, bodyView: View?,
        mediaView: AdropMediaView?, advertiserView: View?, callToActionView: View?, adAttributionView: View?,
        priceView: View?
    )
    fun performClick(adView: AdropNativeAdView): Boolean
    fun destroy(adView: AdropNativeAdView)
}
