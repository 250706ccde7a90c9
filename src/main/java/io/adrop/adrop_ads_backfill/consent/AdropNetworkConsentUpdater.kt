/*
 * Pushes one pair of consent flags into six ad-network SDKs in a fixed order: Pangle, Vungle,
 * UnityAds, InMobi, IronSource through LevelPlay, and AppLovin. Each private updater turns the
 * booleans into the form that SDK's API takes, such as ints, MetaData keys, JSON or do-not-sell
 * flags, and catches any Throwable itself, including the error of an SDK absent at runtime. As a
 * result, a failure in one network never stops the updates that follow. Only Pangle and UnityAds
 * receive canShowPersonalizedAds; the other four derive every value from canRequestAds. The object
 * holds no state, so repeated calls just resend the values given.
 */
package io.adrop.adrop_ads_backfill.consent

import android.content.Context
import androidx.annotation.Keep
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.ads.mediation.pangle.PangleMediationAdapter
import com.inmobi.sdk.InMobiSdk
import com.unity3d.ads.metadata.MetaData
import com.unity3d.mediation.LevelPlay
import com.vungle.ads.VunglePrivacySettings
import org.json.JSONException
import org.json.JSONObject

/**
 * Distributes consent status to the 6 mediation SDKs.
 * Each SDK is wrapped in try-catch for robustness (SDK may not be available).
 */
@Keep
internal object AdropNetworkConsentUpdater {

    /**
     * Pangle: GDPR consent and personalized ads consent.
     */
    private fun updatePangleConsent(canRequestAds: Boolean, canShowPersonalizedAds: Boolean) {
        // Both booleans become the ints 1 or 0; if the first setter throws, the personalized-ads
        // value is not sent.
        try {
            // GDPR consent
            PangleMediationAdapter.setGDPRConsent(if (canRequestAds) 1 else 0)

            // Personalized ads
            PangleMediationAdapter.setPAConsent(if (canShowPersonalizedAds) 1 else 0)
        } catch (e: Throwable) {
            // SDK not available or error - no-op
        }
    }

    /**
     * Vungle: CCPA status follows [canRequestAds].
     */
    private fun updateVungleConsent(canRequestAds: Boolean) {
        try {
            // canRequestAds is passed through unchanged, unlike IronSource and AppLovin, where the
            // do-not-sell value is its inverse.
            VunglePrivacySettings.setCCPAStatus(canRequestAds)
        } catch (e: Throwable) {
            // SDK not available or error - no-op
        }
    }

    /**
     * UnityAds: MetaData-based consent.
     * - gdpr.consent: boolean
     * - privacy.consent: boolean
     */
    private fun updateUnityAdsConsent(context: Context, canRequestAds: Boolean, canShowPersonalizedAds: Boolean) {
        try {
            // GDPR consent
            val gdprMeta = MetaData(context)
            // Each key is written through its own MetaData object and commit; if the first commit
            // throws, the privacy key is never written.
            gdprMeta.set("gdpr.consent", canRequestAds)
            gdprMeta.commit()

            // Privacy consent (personalized ads)
            val privacyMeta = MetaData(context)
            privacyMeta.set("privacy.consent", canShowPersonalizedAds)
            privacyMeta.commit()
        } catch (e: Throwable) {
            // SDK not available or error - no-op
        }
    }

    /**
     * InMobi: JSON-based GDPR consent.
     *
     * Sends [InMobiSdk.IM_GDPR_CONSENT_AVAILABLE] and "gdpr" ("1"/"0"), both from [canRequestAds].
     * If writing a field fails, the consent object is still passed on as built so far.
     */
    private fun updateInMobiConsent(canRequestAds: Boolean) {
        try {
            val consentObj = JSONObject().apply {
                try {
                    put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, canRequestAds)
                    put("gdpr", if (canRequestAds) "1" else "0")
                } catch (e: JSONException) {
                    // JSONException - no-op
                }
            }
            // The outer catch also covers this call, so a failure inside the InMobi SDK is
            // swallowed like every other one.
            InMobiSdk.updateGDPRConsent(consentObj)
        } catch (e: Throwable) {
            // SDK not available or error - no-op
        }
    }

    /**
     * IronSource (LevelPlay): consent flag plus "do_not_sell" meta data.
     * When [canRequestAds] = true → consent=true, do_not_sell="false".
     * When [canRequestAds] = false → consent=false, do_not_sell="true".
     */
    private fun updateIronSourceConsent(canRequestAds: Boolean) {
        // Both LevelPlay calls share one try, so if setConsent throws, do_not_sell is not sent.
        try {
            // Consent flag
            LevelPlay.setConsent(canRequestAds)
            // Do-not-sell via MetaData
            LevelPlay.setMetaData(
                "do_not_sell",
                if (canRequestAds) "false" else "true"
            )
        } catch (e: Throwable) {
            // SDK not available or error - no-op
        }
    }

    /**
     * AppLovin MAX: GDPR-based consent and do-not-sell.
     * - setHasUserConsent: Controlled by [canRequestAds] (consent to collect data)
     * - setDoNotSell: Controlled by [canRequestAds] (inverted - opt-out when consent is false)
     *
     * canRequestAds=true  → hasUserConsent=true,  doNotSell=false
     * canRequestAds=false → hasUserConsent=false,  doNotSell=true
     */
    private fun updateAppLovinConsent(context: Context, canRequestAds: Boolean) {
        try {
            // Both setters take the same flag, one of them inverted; if setHasUserConsent throws,
            // setDoNotSell is skipped.
            AppLovinPrivacySettings.setHasUserConsent(canRequestAds, context)
            AppLovinPrivacySettings.setDoNotSell(!canRequestAds, context)
        } catch (e: Throwable) {
            // SDK not available or error - no-op
        }
    }

    /**
     * Update all 6 mediation networks with the given consent status.
     * Each network is handled independently; failures in one do not affect others.
     *
     * @param canRequestAds  Whether the user consents to data collection / ad serving (GDPR consent).
     * @param canShowPersonalizedAds  Whether personalized ads are permitted.
     *                                Defaults to [canRequestAds]; pass explicitly when the two differ.
     */
    fun updateConsent(context: Context, canRequestAds: Boolean, canShowPersonalizedAds: Boolean = canRequestAds) {
        // Example: updateConsent(ctx, true) defaults canShowPersonalizedAds to true, so Pangle
        // gets 1 and 1, Unity gets true and true, InMobi gets gdpr "1", and AppLovin gets consent
        // true with doNotSell false. With false, every value flips.
        updatePangleConsent(canRequestAds, canShowPersonalizedAds)
        updateVungleConsent(canRequestAds)
        updateUnityAdsConsent(context, canRequestAds, canShowPersonalizedAds)
        updateInMobiConsent(canRequestAds)
        updateIronSourceConsent(canRequestAds)
        updateAppLovinConsent(context, canRequestAds)
    }
}
