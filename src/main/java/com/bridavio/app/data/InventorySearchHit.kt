/*
 * Serializable record of one inventory search result.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from decoded input; the other three are required.
 */
@Serializable
data class InventorySearchHit(
    val id: String,
    val canonicalEntityId: String,
    val name: String,
    val description: String = "",
    val ancestorPath: String = "",
    val archived: Boolean = false,
)
