/*
 * Where a registered ad stands in its refresh cycle: IDLE until counting is armed, ACTIVE while it
 * counts towards the next refresh, REFRESHING while a load is in flight, and COMPLETED once
 * maxCount refreshes have been used.
 */
package io.adrop.adrop_ads_backfill.refresh

enum class RefreshStatus { IDLE, REFRESHING, ACTIVE, COMPLETED }
