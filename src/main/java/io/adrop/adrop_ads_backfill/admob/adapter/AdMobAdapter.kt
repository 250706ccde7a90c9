/*
 * A Google Mobile Ads mediation Adapter that loads banner, interstitial and rewarded ads. It reads
 * an ad unit ID from the "parameter" server parameter, checks its format, and requests a real
 * AdMob ad with that ID. For banners, an AdView's listener reports load success to the mediation
 * callback, keeps the event callback that comes back, and forwards open, click, close and
 * impression events through it. Interstitial and rewarded loads pass a loader object to the SDK's
 * static load method through a dedicated load callback class. Native loads are handed entirely to
 * AdMobNativeAdLoader.loadAd.
 */
package io.adrop.adrop_ads_backfill.admob.adapter

import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.NativeAdMapper
import com.google.android.gms.ads.rewarded.RewardedAd
import io.adrop.adrop_ads_backfill.admob.adapter.AdMobInterstitialAdLoader.AdMobInterstitialAdLoadCallback
import io.adrop.adrop_ads_backfill.admob.adapter.AdMobRewardedAdLoader.AdMobRewardedAdLoadCallback

class AdMobAdapter : Adapter() {
    
    /**
     * Parses the fixed string "1.0.0" into major, minor and micro parts. A non-numeric part
     * becomes 0 through toIntOrNull, and a missing part also defaults to 0, so "1.0.0" yields
     * VersionInfo(1, 0, 0).
     */
    override fun getVersionInfo(): VersionInfo {
        val versionString = "1.0.0"
        val versionParts = versionString.split(".").map { 
            it.toIntOrNull() ?: 0 
        }
        
        val major = if (versionParts.isNotEmpty()) versionParts[0] else 0
        val minor = if (versionParts.size > 1) versionParts[1] else 0
        val micro = if (versionParts.size > 2) versionParts[2] else 0
        return VersionInfo(major, minor, micro)
    }
    
    /**
     * Reports the linked Google Mobile Ads SDK version, not the adapter's own.
     */
    override fun getSDKVersionInfo(): VersionInfo {
        return MobileAds.getVersion()
    }
    
    /**
     * Signals success at once and ignores the context and configurations. All SDK work happens
     * later, per load request.
     */
    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration>
    ) {
        initializationCompleteCallback.onInitializationSucceeded()
    }
    
    override fun loadBannerAd(
        adConfiguration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        // The loader is created before validation because it is the MediationBannerAd returned on
        // success. It also holds the AdView and the banner event callback that the listener below
        // fills in.
        val loader = AdMobBannerAdLoader(adConfiguration, callback)
        
        // Get the parameter from server parameters
        val externalUnitId = adConfiguration.serverParameters.getString("parameter")

        // Both a null and an empty parameter fail with code 0 and return before any AdView is
        // built.
        if (externalUnitId.isNullOrEmpty()) {
            callback.onFailure(
                AdError(
                    0, "Missing ad unit ID", "com.google.android.gms.ads"
                )
            )
            return
        }

        // The whole string must be "ca-app-pub-", then digits, "/", and digits.
        // "ca-app-pub-123/456" passes, while "ca-app-pub-123" or a value with a trailing space
        // fails.
        if (!Regex("^ca-app-pub-\\d+/\\d+$").matches(externalUnitId)) {
            callback.onFailure(
                AdError(
                    0, "Invalid ad unit ID format", "com.google.android.gms.ads"
                )
            )
            return
        }

        // Load the ad using Google Mobile Ads SDK
        val context = adConfiguration.context
        
        // Any exception while building the view or starting the load is reported as a failure
        // whose message starts "AdMob initialization failed:".
        try {
            // Create AdView and load the ad
            loader.adView = AdView(context).apply {
                setAdSize(adConfiguration.adSize)
                setAdUnitId(externalUnitId)
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        // onSuccess returns the event callback, and storing it is what lets the
                        // later listener events reach mediation. Events that arrive while it is
                        // still null are dropped by the safe calls.
                        loader.bannerAdCallback = loader.callback.onSuccess(loader)
                    }
                    
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // AdMob's own code, message and domain are copied into the mediation error
                        // unchanged.
                        val error = AdError(loadAdError.code, loadAdError.message, loadAdError.domain)
                        loader.callback.onFailure(error)
                    }

                    override fun onAdOpened() {
                        loader.bannerAdCallback?.onAdOpened()
                    }

                    override fun onAdClicked() {
                        loader.bannerAdCallback?.reportAdClicked()
                    }

                    override fun onAdClosed() {
                        loader.bannerAdCallback?.onAdClosed()
                    }

                    override fun onAdImpression() {
                        loader.bannerAdCallback?.reportAdImpression()
                    }
                }
            }
            
            val adRequest = AdRequest.Builder().build()
            // adView was assigned just above, so the safe call always starts the load here.
            loader.adView?.loadAd(adRequest)
            
        } catch (e: Exception) {
            val error = AdError(0, "AdMob initialization failed: ${e.message}", "com.google.android.gms.ads")
            loader.callback.onFailure(error)
        }
    }
    
    override fun loadNativeAdMapper(
        adConfiguration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback>
    ) {
        // Unlike the other formats, no unit ID check happens here; reading the parameter and
        // loading are left to the native loader.
        val loader = AdMobNativeAdLoader(adConfiguration, callback)
        loader.loadAd()
    }
    
    override fun loadInterstitialAd(
        adConfiguration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        val loader = AdMobInterstitialAdLoader(adConfiguration, callback)

        // The same "parameter" key and the same two checks as the banner path apply before
        // anything is loaded.
        val externalUnitId = adConfiguration.serverParameters.getString("parameter")

        if (externalUnitId.isNullOrEmpty()) {
            callback.onFailure(AdError(0, "Missing ad unit ID", "com.google.android.gms.ads"))
            return
        }

        if (!Regex("^ca-app-pub-\\d+/\\d+$").matches(externalUnitId)) {
            callback.onFailure(AdError(0, "Invalid ad unit ID format", "com.google.android.gms.ads"))
            return
        }

        val context = adConfiguration.context

        try {
            val adRequest = AdRequest.Builder().build()
            // The load is asynchronous, so this method returns before any result arrives. The
            // outcome is delivered through AdMobInterstitialAdLoadCallback, which is given the
            // loader.
            InterstitialAd.load(
                context,
                externalUnitId,
                adRequest,
                AdMobInterstitialAdLoadCallback(loader)
            )
        } catch (e: Exception) {
            val error = AdError(0, "AdMob interstitial load failed: ${e.message}", "com.google.android.gms.ads")
            // A synchronous exception from starting the load is reported through the loader's
            // adLoadCallback with an "AdMob interstitial load failed:" message.
            loader.adLoadCallback.onFailure(error)
        }
    }

    override fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        val loader = AdMobRewardedAdLoader(adConfiguration, callback)

        val externalUnitId = adConfiguration.serverParameters.getString("parameter")

        if (externalUnitId.isNullOrEmpty()) {
            callback.onFailure(AdError(0, "Missing ad unit ID", "com.google.android.gms.ads"))
            return
        }

        if (!Regex("^ca-app-pub-\\d+/\\d+$").matches(externalUnitId)) {
            callback.onFailure(AdError(0, "Invalid ad unit ID format", "com.google.android.gms.ads"))
            return
        }

        val context = adConfiguration.context

        try {
            val adRequest = AdRequest.Builder().build()
            // This mirrors the interstitial path, using RewardedAd.load with an
            // AdMobRewardedAdLoadCallback wrapping the loader.
            RewardedAd.load(
                context,
                externalUnitId,
                adRequest,
                AdMobRewardedAdLoadCallback(loader)
            )
        } catch (e: Exception) {
            val error = AdError(0, "AdMob rewarded load failed: ${e.message}", "com.google.android.gms.ads")
            loader.adLoadCallback.onFailure(error)
        }
    }
}
