/*
 * Serializable search reply; results default to empty when absent, status is required.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SemanticSearchResponse(
    val status: String,
    val results: List<InventorySearchHit> = emptyList(),
)
