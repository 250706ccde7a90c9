/*
 * Exercises consent through the manager the bridge holds after activation. request sets a debug
 * geography and the user's answer on the form, asks for an update and drains the main looper to
 * collect the AdropConsentResult. networks then reads back what each mediated network's privacy
 * API and the metrics module were given, as one eleven-value list in a fixed order. The tests
 * compare that list after an obtained, denied or not-required flow, and after reset followed by
 * startup propagation. A last test checks that the bridge's WebView handler configures a WebView
 * and registers it.
 */
package io.adrop.adrop_ads_backfill.consent

import android.app.Activity
import android.webkit.WebView
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.ads.mediation.pangle.PangleMediationAdapter
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.UserMessagingPlatform
import com.inmobi.sdk.InMobiSdk
import com.unity3d.ads.metadata.MetaData
import com.unity3d.mediation.LevelPlay
import com.vungle.ads.VunglePrivacySettings
import io.adrop.adrop_ads_backfill.activatedLoader
import io.adrop.adrop_ads_backfill.idle
import io.adrop.ads.AdropBackfillBridge
import io.adrop.ads.consent.AdropConsentDebugGeography
import io.adrop.ads.consent.AdropConsentResult
import io.adrop.ads.consent.AdropConsentStatus
import io.adrop.ads.metrics.AdropMetrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activatedLoader()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Asks through the manager the bridge holds, as the host does, with the user's answer on the form. */
    private fun request(geography: AdropConsentDebugGeography, userConsents: Boolean): AdropConsentResult {
        val manager = AdropBackfillBridge.getConsentManager()!!
        manager.setDebugSettings(listOf("TEST-DEVICE"), geography)
        // The answer must be set before the request, because the form shown during the update
        // returns it.
        UserMessagingPlatform.userConsents = userConsents
        var result: AdropConsentResult? = null
        manager.requestConsentInfoUpdate(activity) { result = it }
        idle()
        // The `!!` fails if the callback did not run while the looper was drained.
        return result!!
    }

    /** What each of the six networks and the metrics module were told. */
    private fun networks() = listOf(
        PangleMediationAdapter.getGDPRConsent(), PangleMediationAdapter.getPAConsent(),
        VunglePrivacySettings.getCCPAStatus(),
        MetaData.getCommitted("gdpr.consent"), MetaData.getCommitted("privacy.consent"),
        InMobiSdk.getGDPRConsent()!!.getString("gdpr"),
        LevelPlay.getConsent(), LevelPlay.getMetaData("do_not_sell"),
        AppLovinPrivacySettings.hasUserConsent(activity), AppLovinPrivacySettings.isDoNotSell(activity),
        AdropMetrics.userDataConsent
    )

    @Test
    fun consentObtainedOnTheFormReachesEveryNetwork() {
        assertEquals(AdropConsentResult(AdropConsentStatus.OBTAINED, true, true, null), request(AdropConsentDebugGeography.EEA, true))
        // With consent given, every network reports consent and no do-not-sell, and metrics
        // consent is true.
        assertEquals(listOf(1, 1, true, true, true, "1", true, "false", true, false, true), networks())
    }

    @Test
    fun consentDeniedOnTheFormWithholdsPersonalizedAds() {
        assertEquals(AdropConsentResult(AdropConsentStatus.OBTAINED, true, false, null), request(AdropConsentDebugGeography.EEA, false))
        // Compared with the obtained case, only three values change: Pangle's PA consent becomes
        // 0, Unity's privacy.consent becomes false and metrics consent becomes false. GDPR-level
        // consent is still reported.
        assertEquals(listOf(1, 0, true, true, false, "1", true, "false", true, false, false), networks())
    }

    @Test
    fun consentNotRequiredOutsideTheEeaShowsNoForm() {
        val result = request(AdropConsentDebugGeography.OTHER, false)
        assertEquals(AdropConsentResult(AdropConsentStatus.NOT_REQUIRED, true, true, null), result)
        // Outside the EEA, no form is shown and the status is NOT_REQUIRED. The networks receive
        // the same values as when consent is given.
        assertEquals(listOf(1, 1, true, true, true, "1", true, "false", true, false, true), networks())
    }

    @Test
    fun resetForgetsConsentAndStartupPassesThatOn() {
        request(AdropConsentDebugGeography.EEA, false)
        AdropUMPConsentManager.reset(activity)
        assertEquals(AdropConsentStatus.UNKNOWN, AdropUMPConsentManager.getConsentStatus(activity))
        assertFalse(AdropUMPConsentManager.canRequestAds(activity))
        // The denied request above had left metrics consent false, and after reset it reads true.
        // Setting it false again gives startup a known starting value.
        assertTrue(AdropMetrics.userDataConsent)
        AdropMetrics.setUserDataConsent(false)
        AdropUMPConsentManager.propagateConsentOnStartup(activity)
        // With the status UNKNOWN after reset, startup reports no consent to every network.
        // Unity's privacy.consent and both do-not-sell flags (LevelPlay and AppLovin) read as
        // opt-outs, and metrics consent is false.
        assertEquals(listOf(0, 0, false, false, false, "0", false, "true", false, true, false), networks())
    }

    @Test
    fun webViewHandlerSetsUpAndRegistersTheWebView() {
        val webView = WebView(activity)
        AdropBackfillBridge.getWebViewRegisterHandler()!!(webView)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertFalse(webView.settings.mediaPlaybackRequiresUserGesture)
        // Besides changing the settings, the handler registers the WebView with MobileAds.
        assertTrue(webView in MobileAds.getRegisteredWebViews())
    }
}
