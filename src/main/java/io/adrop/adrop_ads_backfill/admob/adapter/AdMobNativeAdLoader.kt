/*
 * Loads a native ad for a mediation request and wraps it in a NativeAdMapper. loadAd reads and
 * checks the ad unit ID, then builds an AdLoader. Its forNativeAd callback passes the wrapped ad
 * to onSuccess, and its AdListener forwards open, click, close and impression events to the
 * callback onSuccess returned. Missing or malformed IDs, asynchronous load errors and exceptions
 * raised while building or starting the loader all end in onFailure. The mapper copies the ad's
 * assets into its fields and, in trackViews, places a transparent NativeAdView holding the ad over
 * the container, which untrackView takes off again.
 */
package io.adrop.adrop_ads_backfill.admob.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.NativeAdMapper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

class AdMobNativeAdLoader(
    private val adConfiguration: MediationNativeAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback>
) {

    private var adLoader: AdLoader? = null
    private var adCallback: MediationNativeAdCallback? = null

    fun loadAd() {
        // The ad unit ID comes from the "parameter" server parameter; a null or empty value fails
        // at once with code 0.
        val adUnitId = adConfiguration.serverParameters.getString("parameter")
        
        if (adUnitId.isNullOrEmpty()) {
            adLoadCallback.onFailure(
                AdError(0, "Missing ad unit ID", "com.google.android.gms.ads")
            )
            return
        }

        // Validate ad unit ID format
        if (!adUnitId.matches(Regex("^ca-app-pub-\\d+/\\d+$"))) {
            adLoadCallback.onFailure(
                AdError(0, "Invalid ad unit ID format", "com.google.android.gms.ads")
            )
            return
        }

        val context = adConfiguration.context

        // Only exceptions thrown while building the loader or issuing the request are caught here;
        // failures that arrive later come through onAdFailedToLoad.
        try {
            adLoader = AdLoader.Builder(context, adUnitId)
                .forNativeAd { nativeAd ->
                    onNativeAdLoaded(nativeAd)
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        val adError = AdError(
                            error.code,
                            error.message,
                            error.domain
                        )
                        adLoadCallback.onFailure(adError)
                    }

                    override fun onAdLoaded() {
                        // Ad loaded successfully handled in forNativeAd callback
                    }

                    // adCallback stays null until onNativeAdLoaded runs, so events that arrive
                    // earlier are dropped.
                    override fun onAdOpened() {
                        adCallback?.onAdOpened()
                    }

                    override fun onAdClicked() {
                        adCallback?.reportAdClicked()
                    }

                    override fun onAdClosed() {
                        adCallback?.onAdClosed()
                    }

                    override fun onAdImpression() {
                        adCallback?.reportAdImpression()
                    }
                })
                .build()

            val adRequest = AdRequest.Builder().build()
            adLoader?.loadAd(adRequest)
            
        } catch (e: Exception) {
            adLoadCallback.onFailure(
                AdError(0, "AdMob initialization failed: ${e.message}", "com.google.android.gms.ads")
            )
        }
    }

    private fun onNativeAdLoaded(nativeAd: NativeAd) {
        val adMapper = AdMobNativeAdMapper(nativeAd)
        // The callback onSuccess returns is kept, and the AdListener above forwards events through
        // it.
        adCallback = adLoadCallback.onSuccess(adMapper)
    }

    class AdMobNativeAdMapper(private val nativeAd: NativeAd) : NativeAdMapper() {

        /** The overlay that trackViews placed, so untrackView can remove it. */
        private var overlayView: NativeAdView? = null
        
        /**
         * Missing text assets become empty strings, while star rating, icon and images are set
         * only when present, so the mapper keeps its defaults for those.
         */
        init {
            // Setup ad data mapping
            headline = nativeAd.headline ?: ""
            body = nativeAd.body ?: ""
            callToAction = nativeAd.callToAction ?: ""
            advertiser = nativeAd.advertiser ?: ""
            nativeAd.starRating?.let { starRating = it }
            store = nativeAd.store ?: ""
            price = nativeAd.price ?: ""
            
            // Setup images with proper null safety
            // nativeAd.icon can be null
            nativeAd.icon?.let { icon = it }
            if (nativeAd.images.isNotEmpty()) {
                images = nativeAd.images
            }
            
            // Set mediation flags
            setOverrideImpressionRecording(true)
            setOverrideClickHandling(true)
        }

        /**
         * The asset views passed in are not registered here. Instead, a full-size transparent
         * NativeAdView with an empty transparent TextView as its headline view is bound to the ad
         * and added on top of the container. If the container is not a ViewGroup, the view is
         * never attached.
         */
        override fun trackViews(
            containerView: View,
            clickableAssetViews: Map<String, View>,
            nonClickableAssetViews: Map<String, View>
        ) {
            // Create a transparent NativeAdView
            val nativeAdView = NativeAdView(containerView.context)
            nativeAdView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            
            // Set the layout params to match parent
            val layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            nativeAdView.layoutParams = layoutParams
            
            // Create a minimal headline view
            val headlineView = TextView(nativeAdView.context)
            headlineView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            nativeAdView.setHeadlineView(headlineView)
            nativeAdView.addView(headlineView, layoutParams)
            
            // Set the native ad
            nativeAdView.setNativeAd(nativeAd)
            
            // Add to container
            (containerView as? ViewGroup)?.addView(nativeAdView, layoutParams)
            overlayView = nativeAdView
        }

        /**
         * This removes the overlay and destroys the wrapped native ad, discarding any exception
         * from the destroy, so untracking never throws.
         */
        override fun untrackView(view: View) {
            overlayView?.let { (it.parent as? ViewGroup)?.removeView(it) }
            overlayView = null
            // Release the native ad, ignoring failures
            try {
                nativeAd.destroy()
            } catch (e: Exception) {
            }
        }
    }
}
