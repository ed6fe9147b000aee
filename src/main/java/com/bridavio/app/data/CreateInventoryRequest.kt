/*
 * Describes the serializable body for creating an inventory entity, where only parentId and
 * entityTypeId may be null.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be absent from decoded input.
 */
@Serializable
data class CreateInventoryRequest(
    val id: String,
    val contentSpaceId: String,
    val parentId: String? = null,
    val entityTypeId: String? = null,
    val name: String,
    val description: String = "",
    val notes: String = "",
    val sortOrder: Int = 0,
    val kind: String,
    val trackingMode: String,
    val quantity: String,
    val idempotencyKey: String,
)
