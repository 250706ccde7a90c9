/*
 * Stand-in for the Adrop ads SDK's metrics module (host program, not served): keeps the consent.
 */
package io.adrop.ads.metrics

object AdropMetrics {
    @Volatile
    var userDataConsent: Boolean = true
        private set

    fun setUserDataConsent(consent: Boolean) { userDataConsent = consent }
}
