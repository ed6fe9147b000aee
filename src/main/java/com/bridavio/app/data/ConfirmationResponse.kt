/*
 * Serializable pairing of an AiPlan with a confirmation token string.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmationResponse(
    val plan: AiPlan,
    val confirmationToken: String
)
