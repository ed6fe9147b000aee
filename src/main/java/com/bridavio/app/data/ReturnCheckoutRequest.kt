/*
 * Serializable return checkout payload, where notes defaults to null and attachmentIds to an empty
 * list when omitted.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReturnCheckoutRequest(
    val returnId: String,
    val condition: String,
    val notes: String? = null,
    val attachmentIds: List<String> = emptyList(),
    val expectedAssetVersion: Long,
    val idempotencyKey: String
)
