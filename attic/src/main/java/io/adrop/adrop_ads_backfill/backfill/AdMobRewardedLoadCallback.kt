/*
 * Handles the result of an AdMob rewarded-ad load. It stores the loaded RewardedAd on the adapter,
 * copies any server-side verification data from the AdropRewardedAd onto it, and passes the caller
 * a show function. When that function runs, the status bar goes transparent while the ad is on
 * screen, and the earned amount is forwarded to onRewarded.
 */
package io.adrop.adrop_ads_backfill.backfill

import android.app.Activity
import android.graphics.Color
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import io.adrop.ads.rewardedAd.AdropRewardedAd

internal class AdMobRewardedLoadCallback(
    private val adapter: BackfillRewardedAdapter,
    private val ad: AdropRewardedAd,
    private val onLoaded: (String, (Activity, (Int, Int) -> Unit) -> Unit) -> Unit,
    private val onFailed: (Int, String) -> Unit
) : RewardedAdLoadCallback() {
    override fun onAdLoaded(rewardedAd: RewardedAd) {
        // The adapter keeps the loaded ad, and showAdMobRewarded later reads it back from there.
        adapter.loadedAd = rewardedAd
        ad.serverSideVerificationOptions?.let { ssv ->
            if (ssv.userId != null || ssv.customData != null) {
                val options = com.google.android.gms.ads.rewarded.ServerSideVerificationOptions.Builder().apply {
                    ssv.userId?.let { setUserId(it) }
                    ssv.customData?.let {
                        setCustomData(
                            it.replace("+", "-").replace("/", "_").replace("=", "")
                        )
                    }
                }.build()
                rewardedAd.setServerSideVerificationOptions(options)
            }
        }

        // The show function closes over this RewardedAd and the Adrop ad, so the caller needs only
        // an activity and a reward callback.
        val showFn: (Activity, (Int, Int) -> Unit) -> Unit = { activity, onRewarded ->
            showAdMobRewarded(adapter, rewardedAd, ad, activity, onRewarded)
        }
        onLoaded("<admob-rewarded />", showFn)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // Clearing the stored ad means the adapter never keeps a result from an earlier successful
        // load after a failed one.
        adapter.loadedAd = null
        onFailed(loadAdError.code, loadAdError.message)
    }

    companion object {
        private fun showAdMobRewarded(
            adapter: BackfillRewardedAdapter,
            ad: RewardedAd,
            adropAd: AdropRewardedAd,
            activity: Activity,
            onRewarded: (Int, Int) -> Unit
        ) {
            // The current status bar colour is saved before it is made transparent, and it is put
            // back when the ad is dismissed.
            adapter.savedStatusBarColor = activity.window.statusBarColor
            activity.window.statusBarColor = Color.TRANSPARENT
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    activity.window.statusBarColor = adapter.savedStatusBarColor
                }
            }
            // Shows this load's ad, the one whose dismissal restores the status bar.
            ad.show(activity) { rewardItem ->
                notifyReward(onRewarded, rewardItem)
            }
        }

        private fun notifyReward(onRewarded: (Int, Int) -> Unit, rewardItem: RewardItem) {
            // The first argument is always 0, and the second is the reward amount from AdMob.
            onRewarded(0, rewardItem.amount)
        }
    }
}
