package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * A null unit means the item is counted in whole pieces.
 */
@Serializable
data class InventoryItemDetails(
    val unit: String? = null,
)
