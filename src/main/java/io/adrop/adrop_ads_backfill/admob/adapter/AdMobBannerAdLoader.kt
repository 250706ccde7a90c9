/*
 * Holds the AdView and banner event callback that AdMobAdapter.loadBannerAd fills in, and acts as
 * the MediationBannerAd returned to mediation.
 */
package io.adrop.adrop_ads_backfill.admob.adapter

import android.view.View
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration

class AdMobBannerAdLoader(
    val adConfiguration: MediationBannerAdConfiguration,
    val callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
) : MediationBannerAd {
    
    var adView: AdView? = null
    var bannerAdCallback: MediationBannerAdCallback? = null

    override fun getView(): View {
        // If no AdView was ever set, this returns a blank View built from the configuration's
        // context instead of null.
        return adView ?: View(adConfiguration.context)
    }
}
