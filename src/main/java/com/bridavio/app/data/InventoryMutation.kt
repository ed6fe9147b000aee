/*
 * Pairs an InventoryEntity with an action identifier in one serializable value.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InventoryMutation(
    val entity: InventoryEntity,
    val actionId: String,
)
