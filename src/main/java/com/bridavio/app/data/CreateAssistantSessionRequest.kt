/*
 * Serializable request to start an assistant session; only idempotencyKey is required, and a first
 * turn may be embedded.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateAssistantSessionRequest(
    val idempotencyKey: String,
    val title: String? = null,
    val selectedLocationId: String? = null,
    val firstTurn: CreateAssistantTurnRequest? = null
)
