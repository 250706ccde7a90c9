/*
 * Implements the backfill provider for four ad formats. Each request creates a fresh adapter and
 * hands it the external unit ID and the Adrop ad object. The adapter's success payload is then
 * turned into an AdropAdData tagged "admob", whose id is "backfill_" followed by a random UUID.
 * Banner and native successes also record the ad in RefreshController before reporting.
 * Interstitial and rewarded successes wrap the data with the adapter's show handler in a result
 * object. Failures from each adapter's onFailure reach the caller's onFailure unchanged, and the
 * provider keeps no state of its own.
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
    fun loadBanner(
        externalUnitId: String,
        banner: AdropBanner,
        onSuccess: (AdropAdData) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        // A new adapter per call means no adapter state is shared between two banner requests.
        val adapter = BackfillBannerAdapter()
        
        // onFailure is the caller's own, so the error code and message come straight from the
        // adapter with nothing added.
        adapter.loadAdMobBanner(
            admobUnitId = externalUnitId,
            targetBanner = banner,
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
            onFailure = onFailure
        )
    }
    
    /**
     * The native data fields are copied one to one into AdropAdData. The network's own native
     * object travels in providerNativeAd so the caller can still reach it.
     */
    fun loadNative(
        externalUnitId: String,
        nativeAd: AdropNativeAd,
        onSuccess: (AdropAdData) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        val adapter = BackfillNativeAdapter()
        
        // RefreshController's map is keyed by System.identityHashCode(nativeAd). A later lookup
        // therefore finds the unit ID only for this same AdropNativeAd instance, not for an equal
        // copy.
        adapter.loadAdMobNative(
            admobUnitId = externalUnitId,
            targetNativeAd = nativeAd,
            onSuccess = { nativeData: BackfillNativeAdData ->
                // Register backfill for lifecycle management, keyed by the ad's identity
                RefreshController.externalIdsByAd[System.identityHashCode(nativeAd)] = externalUnitId

                // Convert backfill native data to AdropAdData
                val adData = AdropAdData(
                    id = "backfill_${UUID.randomUUID()}",
                    creativeId = nativeData.creative,
                    adUnitId = nativeData.creative,
                    adNetwork = "admob",
                    type = 4,
                    advertiser = nativeData.advertiser,
                    body = nativeData.body,
                    headline = nativeData.headline,
                    callToAction = nativeData.callToAction,
                    iconUrl = nativeData.iconUrl,
                    coverUrl = nativeData.coverUrl,
                    backfillAdNetwork = "admob",
                    providerNativeAd = nativeData.providerNativeAd,
                    adView = null,
                    starRating = nativeData.starRating,
                    price = nativeData.price,
                    store = nativeData.store
                )
                onSuccess(adData)
            },
            onFailure = onFailure
        )
    }
    
    /**
     * onSuccess receives a BackfillFullscreenAdResult rather than a bare AdropAdData. Unlike
     * banner and native, nothing is registered with RefreshController on this
     * path.
     */
    fun loadInterstitial(
        externalUnitId: String,
        interstitialAd: AdropInterstitialAd,
        onSuccess: (BackfillFullscreenAdResult) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        val adapter = BackfillInterstitialAdapter()
        
        // The showHandler from the adapter is passed on untouched, so showing the ad later goes
        // through whatever the adapter supplied.
        adapter.loadAdMobInterstitial(
            admobUnitId = externalUnitId,
            targetInterstitialAd = interstitialAd,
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
            onFailure = onFailure
        )
    }
    
    /**
     * It follows the interstitial path, but the result is a BackfillRewardedAdResult and the
     * AdropAdData carries its own type value. Again nothing is recorded in RefreshController.
     */
    fun loadRewarded(
        externalUnitId: String,
        rewardedAd: AdropRewardedAd,
        onSuccess: (BackfillRewardedAdResult) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        val adapter = BackfillRewardedAdapter()
        
        adapter.loadAdMobRewarded(
            admobUnitId = externalUnitId,
            targetRewardedAd = rewardedAd,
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
            onFailure = onFailure
        )
    }
}
