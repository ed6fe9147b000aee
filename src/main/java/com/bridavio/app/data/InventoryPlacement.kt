/*
 * Serializable record of one entity's id, name, ancestor list and change text.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InventoryPlacement(
    val entityId: String,
    val name: String,
    val ancestors: List<InventoryAncestor>,
    val change: String
)
