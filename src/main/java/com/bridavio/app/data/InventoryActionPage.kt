/*
 * Serializable page of inventory actions, with an optional cursor defaulting to null.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InventoryActionPage(
    val actions: List<InventoryAction>,
    val nextCursor: String? = null
)
