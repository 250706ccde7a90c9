/*
 * Runs the UMP consent flow and turns its state into AdropConsentResult values. setDebugSettings
 * stores test device ids and a geography in this singleton, and each later
 * requestConsentInfoUpdate reads them. That call refreshes consent info and then shows the form if
 * UMP requires it. On success it pushes the result to AdropMetrics and AdropNetworkConsentUpdater
 * before notifying the listener; the error paths only notify the listener.
 * propagateConsentOnStartup replays the cached state without any UI. Personalized-ads consent
 * comes from IAB TCF keys in the app's default SharedPreferences, falling back to canRequestAds.
 */
package io.adrop.adrop_ads_backfill.consent

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import io.adrop.ads.consent.AdropConsentDebugGeography
import io.adrop.ads.consent.AdropConsentListener
import io.adrop.ads.consent.AdropConsentManager
import io.adrop.ads.consent.AdropConsentResult
import io.adrop.ads.consent.AdropConsentStatus
import io.adrop.ads.metrics.AdropMetrics

/**
 * UMP SDK-backed implementation of AdropConsentManager.
 *
 * Requests consent via Google UMP SDK, then propagates the consent result
 * to AdropMetrics and the mediation SDK partners.
 */
@Keep
object AdropUMPConsentManager : AdropConsentManager {

    /**
     * Debug settings live for the life of the process, are shared by every caller and take effect
     * only on the next requestConsentInfoUpdate; an empty list together with DISABLED means none
     * are attached.
     */
    private var debugTestDeviceHashedIds: List<String> = emptyList()
    private var debugGeography: AdropConsentDebugGeography = AdropConsentDebugGeography.DISABLED

    override fun setDebugSettings(
        testDeviceHashedIds: List<String>,
        geography: AdropConsentDebugGeography
    ) {
        // Both values are replaced, not merged, so passing an empty list with DISABLED turns
        // debugging off.
        debugTestDeviceHashedIds = testDeviceHashedIds
        debugGeography = geography
    }

    override fun requestConsentInfoUpdate(
        activity: Activity,
        listener: AdropConsentListener
    ) {
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)

        val paramsBuilder = ConsentRequestParameters.Builder()

        // Apply debug settings if configured
        if (debugTestDeviceHashedIds.isNotEmpty() || debugGeography != AdropConsentDebugGeography.DISABLED) {
            // The builder is made when either setting is active, so test ids alone attach debug
            // settings that keep UMP's default geography.
            val debugSettingsBuilder = ConsentDebugSettings.Builder(activity)

            for (hashedId in debugTestDeviceHashedIds) {
                debugSettingsBuilder.addTestDeviceHashedId(hashedId)
            }

            if (debugGeography != AdropConsentDebugGeography.DISABLED) {
                debugSettingsBuilder.setDebugGeography(mapDebugGeography(debugGeography))
            }

            paramsBuilder.setConsentDebugSettings(debugSettingsBuilder.build())
        }

        // On success the flow continues into the form step; on error the listener gets status
        // UNKNOWN, but still the live canRequestAds and personalized flag, and neither metrics nor
        // networks are updated.
        consentInformation.requestConsentInfoUpdate(
            activity,
            paramsBuilder.build(),
            // Success callback - load form if required, then propagate to SDKs
            {
                loadAndPresentFormIfRequired(activity, consentInformation, listener)
            },
            { error ->
                // Error callback - report error
                listener.onConsentInfoUpdated(
                    AdropConsentResult(
                        status = AdropConsentStatus.UNKNOWN,
                        canRequestAds = consentInformation.canRequestAds(),
                        canShowPersonalizedAds = checkPersonalizedAdsConsent(activity),
                        error = Exception(error.message)
                    )
                )
            }
        )
    }

    /**
     * This reads UMP's cached status without a request, and any code UMP does not list maps to
     * UNKNOWN.
     */
    override fun getConsentStatus(context: Context): AdropConsentStatus {
        return mapUMPStatus(
            UserMessagingPlatform.getConsentInformation(context).consentStatus
        )
    }

    override fun canRequestAds(context: Context): Boolean {
        return UserMessagingPlatform.getConsentInformation(context).canRequestAds()
    }

    /**
     * After a reset, metrics consent is set to true, but the mediation networks keep whatever they
     * were last told.
     */
    override fun reset(context: Context) {
        UserMessagingPlatform.getConsentInformation(context).reset()
        AdropMetrics.setUserDataConsent(true)
    }

    /**
     * Propagate current consent status on app startup (without showing a dialog).
     *
     * The cached UMP consent state is passed to the mediation networks; AdropMetrics
     * is only updated when the status is NOT_REQUIRED or OBTAINED.
     */
    internal fun propagateConsentOnStartup(context: Context) {
        val consentInfo = UserMessagingPlatform.getConsentInformation(context)
        val status = mapUMPStatus(consentInfo.consentStatus)
        val canRequestAds = consentInfo.canRequestAds()
        val canShowPersonalized = checkPersonalizedAdsConsent(context)
        // Only update the metrics consent when the status is settled
        if (status == AdropConsentStatus.NOT_REQUIRED || status == AdropConsentStatus.OBTAINED) {
            AdropMetrics.setUserDataConsent(canShowPersonalized)
        }
        // The networks are updated whatever the status is. For example, UNKNOWN with canRequestAds
        // false sends false to the networks while leaving metrics consent unchanged.
        AdropNetworkConsentUpdater.updateConsent(context, canRequestAds, canShowPersonalized)
    }

    // ---- Private helpers ----

    private fun loadAndPresentFormIfRequired(
        activity: Activity,
        consentInfo: ConsentInformation,
        listener: AdropConsentListener
    ) {
        // formError is null when the form was dismissed or was not needed; either case falls
        // through to propagation below.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
            // Guard against activity destruction during UI callback
            if (activity.isFinishing || activity.isDestroyed) return@loadAndShowConsentFormIfRequired

            // A form error reports the current cached state together with the error, but nothing
            // is pushed to metrics or networks.
            if (formError != null) {
                listener.onConsentInfoUpdated(
                    AdropConsentResult(
                        status = mapUMPStatus(consentInfo.consentStatus),
                        canRequestAds = consentInfo.canRequestAds(),
                        canShowPersonalizedAds = checkPersonalizedAdsConsent(activity),
                        error = Exception(formError.message)
                    )
                )
                return@loadAndShowConsentFormIfRequired
            }

            // Form dismissed (or not required) - propagate consent to SDKs
            val result = createConsentResult(activity, consentInfo)
            // Consent is applied before the listener runs, so the SDKs already hold the new values
            // when the caller is notified.
            applyConsentToSDKs(activity, result)
            listener.onConsentInfoUpdated(result)
        }
    }

    private fun createConsentResult(
        context: Context,
        consentInfo: ConsentInformation
    ): AdropConsentResult {
        // This is the success-path result, always with a null error; every field is read live from
        // UMP and the preferences.
        return AdropConsentResult(
            status = mapUMPStatus(consentInfo.consentStatus),
            canRequestAds = consentInfo.canRequestAds(),
            canShowPersonalizedAds = checkPersonalizedAdsConsent(context),
            error = null
        )
    }

    /**
     * Map UMP ConsentStatus to AdropConsentStatus.
     */
    private fun mapUMPStatus(umpStatus: Int): AdropConsentStatus {
        // Any code other than the four listed, including a future UMP value, is treated as
        // UNKNOWN.
        return when (umpStatus) {
            ConsentInformation.ConsentStatus.UNKNOWN -> AdropConsentStatus.UNKNOWN
            ConsentInformation.ConsentStatus.REQUIRED -> AdropConsentStatus.REQUIRED
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> AdropConsentStatus.NOT_REQUIRED
            ConsentInformation.ConsentStatus.OBTAINED -> AdropConsentStatus.OBTAINED
            else -> AdropConsentStatus.UNKNOWN
        }
    }

    /**
     * Map AdropConsentDebugGeography to UMP debug geography int.
     */
    private fun mapDebugGeography(debugGeography: AdropConsentDebugGeography): Int {
        return when (debugGeography) {
            AdropConsentDebugGeography.DISABLED -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
            AdropConsentDebugGeography.EEA -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
            // OTHER has no UMP counterpart of its own and is sent as NOT_EEA.
            AdropConsentDebugGeography.NOT_EEA, AdropConsentDebugGeography.OTHER ->
                ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA
            AdropConsentDebugGeography.REGULATED_US_STATE -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_REGULATED_US_STATE
        }
    }

    /**
     * Check personalized ads consent from SharedPreferences.
     * When IABTCF_gdprApplies == 1 and IABTCF_PurposeConsents is set, its first character must be '1';
     * otherwise UMP canRequestAds decides.
     */
    private fun checkPersonalizedAdsConsent(context: Context): Boolean {
        // Example: with IABTCF_gdprApplies 1 and IABTCF_PurposeConsents "0111" the result is
        // false; with "1000" it is true. If gdprApplies is missing it defaults to 0, and the
        // result is UMP's canRequestAds.
        val prefs = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )

        val gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0)
        if (gdprApplies != 1) {
            // GDPR doesn't apply - default depends on UMP canRequestAds
            return UserMessagingPlatform.getConsentInformation(context).canRequestAds()
        }

        // A stored null is treated like an empty string, so both fall back to canRequestAds.
        val purposeConsents = prefs.getString("IABTCF_PurposeConsents", "") ?: ""
        if (purposeConsents.isEmpty()) {
            return UserMessagingPlatform.getConsentInformation(context).canRequestAds()
        }

        // Purpose 1 (index 0) - Store information on a device
        return purposeConsents.firstOrNull() == '1'
    }

    /**
     * Propagate consent to AdropMetrics and the mediation SDK partners.
     */
    private fun applyConsentToSDKs(context: Context, consentResult: AdropConsentResult) {
        // Update Analytics module
        AdropMetrics.setUserDataConsent(consentResult.canShowPersonalizedAds)

        // Update Ads module (6 mediation networks)
        AdropNetworkConsentUpdater.updateConsent(
            context,
            consentResult.canRequestAds,
            consentResult.canShowPersonalizedAds
        )
    }
}
