/*
 * Serializable wrapper holding one AssistantSession under the session key.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AssistantSessionEnvelope(
    val session: AssistantSession,
)
