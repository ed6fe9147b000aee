/*
 * Serializable payload pairing an acknowledgement ID with a Long expected asset version and an
 * idempotency key.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AcknowledgeCheckoutRequest(
    val acknowledgementId: String,
    val expectedAssetVersion: Long,
    val idempotencyKey: String,
)
