/*
 * Stand-in for the Adrop ads SDK's consent contract (host program, not served).
 */
package io.adrop.ads.consent

import android.app.Activity
import android.content.Context

enum class AdropConsentStatus { UNKNOWN, REQUIRED, NOT_REQUIRED, OBTAINED }

enum class AdropConsentDebugGeography { DISABLED, EEA, NOT_EEA, OTHER, REGULATED_US_STATE }

data class AdropConsentResult(
    val status: AdropConsentStatus,
    val canRequestAds: Boolean,
    val canShowPersonalizedAds: Boolean,
    val error: Exception?
)

fun interface AdropConsentListener {
    fun onConsentInfoUpdated(result: AdropConsentResult)
}

interface AdropConsentManager {
    fun setDebugSettings(testDeviceHashedIds: List<String>, geography: AdropConsentDebugGeography)
    fun requestConsentInfoUpdate(activity: Activity, listener: AdropConsentListener)
    fun getConsentStatus(context: Context): AdropConsentStatus
    fun canRequestAds(context: Context): Boolean
    fun reset(context: Context)
}
