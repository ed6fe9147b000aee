/*
 * Holds one message's fields as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AssistantMessage(
    val id: String,
    val sessionId: String,
    val ordinal: Long,
    val role: String,
    val text: String,
    val createdAt: String,
)
