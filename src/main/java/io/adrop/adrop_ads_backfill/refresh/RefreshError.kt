/*
 * Fixed failure reasons passed as the Exception argument of refresh completions. Each case is a
 * singleton object whose message override gives a constant text, so callers can compare cases by
 * identity or with a when over the sealed type.
 */
package io.adrop.adrop_ads_backfill.refresh

sealed class RefreshError : Exception() {
    object BannerDeallocated : RefreshError() {
        override val message: String = "Target banner was deallocated"
    }
    object NoAdMobUnitId : RefreshError() {
        override val message: String = "No AdMob Unit ID found"
    }
    object InvalidState : RefreshError() {
        override val message: String = "Ad object or required value is null"
    }
    object AdResConversionFailed : RefreshError() {
        override val message: String = "Failed to convert AdMob native ad to AdRes"
    }
    object AdReplacedDuringRefresh : RefreshError() {
        override val message: String = "Ad was replaced during refresh (load() called)"
    }
    object Timeout : RefreshError() {
        override val message: String = "Refresh request timed out"
    }
}
