/*
 * Serializable wrapper holding the list of hits from an inventory search.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InventorySearchResponse(
    val results: List<InventorySearchHit>,
)
