/*
 * Implements the backfill provider for four ad formats. Each request creates a fresh adapter and
 * hands it the external unit ID and the Adrop ad object. The adapter's success payload is then
 * turned into an AdropAdData tagged "admob", whose id is "backfill_" followed by a random UUID.
 * Banner and native successes also record the ad in RefreshController before reporting.
 * Interstitial and rewarded successes wrap the data with the adapter's show handler in a result
 * object, which is why their onSuccess takes Any. Failures from each adapter's onError reach the
 * caller's onFailure unchanged, and the provider keeps no state of its own.
 */
package io.adrop.adrop_ads_backfill.admob

import com.google.android.gms.ads.AdSize
import io.adrop.adrop_ads_backfill.BackfillProvider
import io.adrop.adrop_ads_backfill.backfill.BackfillBannerAdapter
import io.adrop.adrop_ads_backfill.backfill.BackfillInterstitialAdapter
import io.adrop.adrop_ads_backfill.backfill.BackfillNativeAdapter
import io.adrop.adrop_ads_backfill.backfill.BackfillRewardedAdapter
import io.adrop.adrop_ads_backfill.model.BackfillNativeAdData
import io.adrop.adrop_ads_backfill.refresh.RefreshController
import io.adrop.ads.backfill.BackfillFullscreenAdResult
import io.adrop.ads.backfill.BackfillRewardedAdResult
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.interstitial.AdropInterstitialAd
import io.adrop.ads.model.AdropAdData
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.rewardedAd.AdropRewardedAd
import java.util.UUID

class AdMobBackfillProvider : BackfillProvider {
    
    /**
     * On success the banner is registered with RefreshController, together with its unit ID and
     * the AdSize the adapter reports, before the caller's onSuccess runs. The AdropAdData reuses
     * the creative ID as its adUnitId.
     */
    override fun requestBannerBackfill(
        externalUnitId: String,
        banner: AdropBanner,
        onSuccess: (AdropAdData) -> Unit,
        onFailure: (Exception, String?) -> Unit
    ) {
        // A new adapter per call means no adapter state is shared between two banner requests.
        val adapter = BackfillBannerAdapter()
        
        // onError is the caller's onFailure itself, so the Exception and optional message come
        // straight from the adapter with nothing added.
        adapter.loadAdMobBanner(
            externalUnitId = externalUnitId,
            adropAd = banner,
            onSuccess = { creativeId: String, adSize: AdSize ->
                // Register backfill banner for refresh lifecycle management
                RefreshController.addBanner(banner, externalUnitId, adSize)
                
                // Convert to AdropAdData
                val adData = AdropAdData(
                    id = "backfill_${UUID.randomUUID()}",
                    creativeId = creativeId,
                    adUnitId = creativeId,
                    adNetwork = "admob",
                    type = 1,
                    backfillAdNetwork = "admob",
                    adView = null
                )
                onSuccess(adData)
            },
            onError = onFailure
        )
    }
    
    /**
     * The native data fields are copied one to one into AdropAdData. The network's own native
     * object travels in adNetworkClientData so the caller can still reach it.
     */
    override fun requestNativeBackfill(
        externalUnitId: String,
        nativeAd: AdropNativeAd,
        onSuccess: (AdropAdData) -> Unit,
        onFailure: (Exception, String?) -> Unit
    ) {
        val adapter = BackfillNativeAdapter()
        
        // RefreshController's map is keyed by System.identityHashCode(nativeAd). A later lookup
        // therefore finds the unit ID only for this same AdropNativeAd instance, not for an equal
        // copy.
        adapter.loadAdMobNative(
            externalUnitId = externalUnitId,
            adropAd = nativeAd,
            onSuccess = { nativeData: BackfillNativeAdData ->
                // Register backfill for lifecycle management, keyed by the ad's identity
                RefreshController.externalIdsByAd[System.identityHashCode(nativeAd)] = externalUnitId

                // Convert backfill native data to AdropAdData
                val adData = AdropAdData(
                    id = "backfill_${UUID.randomUUID()}",
                    creativeId = nativeData.creativeId,
                    adUnitId = nativeData.creativeId,
                    adNetwork = "admob",
                    type = 4,
                    advertiser = nativeData.advertiser,
                    body = nativeData.body,
                    headline = nativeData.headline,
                    callToAction = nativeData.callToAction,
                    iconUrl = nativeData.iconUrl,
                    coverUrl = nativeData.coverUrl,
                    backfillAdNetwork = "admob",
                    adNetworkClientData = nativeData.nativeAd,
                    adView = null,
                    starRating = nativeData.starRating,
                    price = nativeData.price,
                    store = nativeData.store
                )
                onSuccess(adData)
            },
            onError = onFailure
        )
    }
    
    /**
     * onSuccess receives a BackfillFullscreenAdResult rather than a bare AdropAdData, so callers
     * must cast it. Unlike banner and native, nothing is registered with RefreshController on this
     * path.
     */
    override fun requestInterstitialBackfill(
        externalUnitId: String,
        interstitialAd: AdropInterstitialAd,
        onSuccess: (Any) -> Unit,
        onFailure: (Exception, String?) -> Unit
    ) {
        val adapter = BackfillInterstitialAdapter()
        
        // The showHandler from the adapter is passed on untouched, so showing the ad later goes
        // through whatever the adapter supplied.
        adapter.loadAdMobInterstitial(
            externalUnitId = externalUnitId,
            adropAd = interstitialAd,
            onSuccess = { creativeId, showHandler ->
                // Convert to AdropAdData for fullscreen result
                val adData = AdropAdData(
                    id = "backfill_${UUID.randomUUID()}",
                    creativeId = creativeId,
                    adUnitId = creativeId,
                    adNetwork = "admob",
                    type = 2,
                    backfillAdNetwork = "admob",
                    adView = null
                )
                onSuccess(BackfillFullscreenAdResult(adData = adData, showHandler = showHandler))
            },
            onError = onFailure
        )
    }
    
    /**
     * It follows the interstitial path, but the result is a BackfillRewardedAdResult and the
     * AdropAdData carries its own type value. Again nothing is recorded in RefreshController.
     */
    override fun requestRewardedBackfill(
        externalUnitId: String,
        rewardedAd: AdropRewardedAd,
        onSuccess: (Any) -> Unit,
        onFailure: (Exception, String?) -> Unit
    ) {
        val adapter = BackfillRewardedAdapter()
        
        adapter.loadAdMobRewarded(
            externalUnitId = externalUnitId,
            adropAd = rewardedAd,
            onSuccess = { creativeId, showHandler ->
                // Convert to AdropAdData for rewarded result
                val adData = AdropAdData(
                    id = "backfill_${UUID.randomUUID()}",
                    creativeId = creativeId,
                    adUnitId = creativeId,
                    adNetwork = "admob",
                    type = 3,
                    backfillAdNetwork = "admob",
                    adView = null
                )
                onSuccess(BackfillRewardedAdResult(adData = adData, showHandler = showHandler))
            },
            onError = onFailure
        )
    }
}
