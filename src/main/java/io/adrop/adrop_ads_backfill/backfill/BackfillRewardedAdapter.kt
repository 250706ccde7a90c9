/*
 * Bridges an AdMob rewarded ad into an Adrop rewarded ad. loadAdMobRewarded moves itself onto the
 * main thread, loads through RewardedAd.load, and on success gives the caller a marker string plus
 * a show lambda, which is meant to be invoked only after that success. The adapter instance holds
 * one piece of state: the status bar color that showRewardedAd saves and RewardedShowCallback
 * restores. AdMob full-screen events are forwarded to the Adrop ad's rewardedAdListener.
 */
package io.adrop.adrop_ads_backfill.backfill

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.rewardedAd.AdropRewardedAd

internal class BackfillRewardedAdapter {

    /**
     * Written by every show and read back by RewardedShowCallback, so it always holds the color
     * saved by the most recent show; it is 0 before any show.
     */
    private var statusBarColor: Int = 0

    /**
     * Loads an AdMob rewarded ad for the given Adrop rewarded ad, switching to the main thread if needed.
     *
     * @param admobUnitId    The AdMob ad unit ID.
     * @param targetRewardedAd     The Adrop rewarded ad that receives the listener callbacks.
     * @param onSuccess      Called with ("<admob-rewarded />", showBlock) when ad is ready.
     * @param onFailure      Called with (errorCode, message) on load failure.
     */
    internal fun loadAdMobRewarded(
        admobUnitId: String,
        targetRewardedAd: AdropRewardedAd,
        onSuccess: (String, Any) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        // Off the main thread, the same call is reposted to the main looper with identical
        // arguments and this invocation returns, so results always arrive asynchronously.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post {
                loadAdMobRewarded(admobUnitId, targetRewardedAd, onSuccess, onFailure)
            }
            return
        }
        val context = targetRewardedAd.context
        // A null context fails immediately, using the ordinal of ERROR_CODE_INTERNAL as the int
        // code, and AdMob is never asked for an ad.
        if (context == null) {
            onFailure(AdropErrorCode.ERROR_CODE_INTERNAL.ordinal, "Context is null")
            return
        }
        val adRequest = AdRequest.Builder().build()
        // The load callback keeps a reference to this adapter so that its show lambda can call
        // showRewardedAd.
        RewardedAd.load(context, admobUnitId, adRequest, AdMobRewardedLoadCallback(this, targetRewardedAd, onSuccess, onFailure))
    }

    private class AdMobRewardedLoadCallback(
        private val adapter: BackfillRewardedAdapter,
        private val targetRewardedAd: AdropRewardedAd,
        private val onSuccess: (String, Any) -> Unit,
        private val onFailure: (Int, String) -> Unit
    ) : RewardedAdLoadCallback() {
        override fun onAdLoaded(ad: RewardedAd) {
            val serverOpts = targetRewardedAd.serverSideVerificationOptions
            // Server-side verification options are attached only when userId or customData is
            // non-null, and each of the two is copied only if present.
            if (serverOpts != null && (serverOpts.userId != null || serverOpts.customData != null)) {
                val builder = ServerSideVerificationOptions.Builder()
                serverOpts.userId?.let { builder.setUserId(it) }
                serverOpts.customData?.let { builder.setCustomData(it) }
                ad.setServerSideVerificationOptions(builder.build())
            }
            // The lambda is passed to onSuccess as Any, so the receiver has to cast it back to
            // this exact function type before calling it.
            val showBlock: (Activity, (Int, Int) -> Unit) -> Unit = { activity, onRewarded ->
                adapter.showRewardedAd(ad, targetRewardedAd, activity, onRewarded)
            }
            onSuccess("<admob-rewarded />", showBlock)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            onFailure(error.code, error.message)
        }
    }

    private fun showRewardedAd(
        ad: RewardedAd,
        targetRewardedAd: AdropRewardedAd,
        activity: Activity,
        onRewarded: (Int, Int) -> Unit
    ) {
        // Remember the status bar color and make it transparent while the ad is shown
        statusBarColor = activity.window.statusBarColor
        activity.window.statusBarColor = Color.TRANSPARENT
        // The callback is set before show so that no presentation event is missed.
        ad.fullScreenContentCallback = RewardedShowCallback(activity, this, targetRewardedAd)
        // Each earned reward is reported through onRewarded, with a fixed 0 as the first argument
        // and the reward amount as the second.
        ad.show(activity) { rewardItem ->
            onRewarded(0, rewardItem.amount)
        }
    }

    private class RewardedShowCallback(
        private val activity: Activity,
        private val adapter: BackfillRewardedAdapter,
        private val targetRewardedAd: AdropRewardedAd
    ) : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // The color written back is the one the latest show saved.
            activity.window.statusBarColor = adapter.statusBarColor
            targetRewardedAd.rewardedAdListener?.onAdDidDismissFullScreen(targetRewardedAd)
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            activity.window.statusBarColor = adapter.statusBarColor
            // AdMob's own error details are dropped, and the listener always receives
            // ERROR_CODE_INTERNAL.
            targetRewardedAd.rewardedAdListener?.onAdFailedToShowFullScreen(targetRewardedAd, AdropErrorCode.ERROR_CODE_INTERNAL)
        }

        override fun onAdShowedFullScreenContent() {
            targetRewardedAd.rewardedAdListener?.onAdDidPresentFullScreen(targetRewardedAd)
        }

        override fun onAdClicked() {
            targetRewardedAd.rewardedAdListener?.onAdClicked(targetRewardedAd)
        }

        override fun onAdImpression() {
            targetRewardedAd.rewardedAdListener?.onAdImpression(targetRewardedAd)
        }
    }
}
