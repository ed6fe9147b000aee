/*
 * Wraps an AssistantTurn with pollUrl, which decodes to null when absent.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AssistantTurnEnvelope(
    val turn: AssistantTurn,
    val pollUrl: String? = null,
)
