package io.adrop.adrop_ads_backfill.refresh

/// Central logger for Adrop Backfill SDK operations
internal object BackfillLogger {

    /// Debug log entry point; currently a no-op.
    fun log(message: String) = Unit

    /// Same entry point under the name most callers use.
    fun d(message: String) = log(message)

}
