/*
 * Serializable semantic search body; limit defaults to 20, includeArchived has no default.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SemanticSearchRequest(
    val query: String,
    val limit: Int = 20,
    val includeArchived: Boolean,
)
