/*
 * Marks backfill sources; having no members, it leaves callers to cast to concrete providers.
 */
package io.adrop.adrop_ads_backfill

interface BackfillProvider
