/*
 * Immutable inventory-search state: the query, whether archived items count, hits, and flags for
 * searched, loading, semantic loading, semantic unavailability and error.
 */
package com.bridavio.app

import com.bridavio.app.data.InventorySearchHit

data class InventorySearch(
    val query: String = "",
    val includeArchived: Boolean = false,
    val results: List<InventorySearchHit> = emptyList(),
    val searched: Boolean = false,
    val loading: Boolean = false,
    val semanticLoading: Boolean = false,
    val semanticUnavailable: Boolean = false,
    val error: Boolean = false,
)
