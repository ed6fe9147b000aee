/*
 * Holds the values for creating one inventory entity, with quantity kept as text.
 */
package com.bridavio.app.data

data class CreateInventoryDraft(
    val entityId: String,
    val idempotencyKey: String,
    val name: String,
    val kind: String,
    val parentId: String?,
    val trackingMode: String,
    val quantity: String,
)
