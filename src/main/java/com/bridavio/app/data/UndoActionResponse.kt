/*
 * Serializable pairing of an InventoryEntity with an action id string, decoded with
 * kotlinx.serialization.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UndoActionResponse(
    val entity: InventoryEntity,
    val actionId: String,
)
