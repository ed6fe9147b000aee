/*
 * Serializable request carrying tag ids, an idempotency key and an expected version.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SetTagsRequest(
    val idempotencyKey: String,
    val expectedVersion: Long,
    val tagIds: List<String>
)
