/*
 * Serializable body for a quantity change, carrying a string delta, an expected version and an
 * idempotency key.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class QuantityRequest(
    val idempotencyKey: String,
    val expectedVersion: Long,
    val delta: String,
    val eventKind: String = "adjustment",
    val reason: String,
)
