/*
 * Serializable update payload pairing an idempotency key and expected version with the inventory
 * entry's replacement fields.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * parentId and itemDetails default to null, so decoded input may omit them, while every other
 * property must be present.
 */
@Serializable
data class UpdateInventoryRequest(
    val idempotencyKey: String,
    val expectedVersion: Long,
    val name: String,
    val parentId: String? = null,
    val description: String,
    val notes: String,
    val sortOrder: Int,
    val itemDetails: InventoryItemDetails? = null,
)
