/*
 * Serializable request for one assistant turn; only idempotencyKey is required, text defaults to
 * null and media to empty.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateAssistantTurnRequest(
    val idempotencyKey: String,
    val text: String? = null,
    val media: List<AssistantMediaRequest> = emptyList(),
    val selectedLocationId: String? = null
)
