/*
 * Serializable move request; destinationParentId can be omitted and then defaults to null.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MoveInventoryRequest(
    val idempotencyKey: String,
    val expectedVersion: Long,
    val destinationContentSpaceId: String,
    val destinationParentId: String? = null,
)
