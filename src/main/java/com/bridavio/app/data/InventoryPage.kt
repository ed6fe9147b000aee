/*
 * Holds one serializable page of inventory entities plus an optional cursor, null by default.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InventoryPage(
    val items: List<InventoryEntity>,
    val nextCursor: String? = null
)
