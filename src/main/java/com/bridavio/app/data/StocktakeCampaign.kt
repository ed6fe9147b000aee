/*
 * Immutable record of one stocktake campaign's status, asset counts and timestamps.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * Only unscannedCount and completedAt may be missing when decoding; they then default to null.
 */
@Serializable
data class StocktakeCampaign(
    val id: String,
    val workspaceId: String,
    val name: String,
    val status: String,
    val expectedAssetCount: Long,
    val observedAssetCount: Long,
    val unresolvedCount: Long,
    val unscannedCount: Long? = null,
    val version: Long,
    val createdAt: String,
    val completedAt: String? = null
)
