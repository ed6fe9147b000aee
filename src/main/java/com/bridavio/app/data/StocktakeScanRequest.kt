/*
 * Holds the fields of one stocktake scan as a kotlinx serializable value, with required
 * identifiers, expected versions and optional details.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * Only the four nullable fields have null defaults, so only they may be left out when constructing
 * or decoding; every other field must be supplied.
 */
@Serializable
data class StocktakeScanRequest(
    val observationId: String,
    val token: String,
    val outcome: String,
    val observedLocationId: String? = null,
    val condition: String? = null,
    val notes: String? = null,
    val expectedCampaignVersion: Long,
    val expectedAssetVersion: Long? = null,
    val idempotencyKey: String,
)
