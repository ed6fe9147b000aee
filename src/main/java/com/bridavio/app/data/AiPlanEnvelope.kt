/*
 * Wraps one plan under a plan field for serialized payloads.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AiPlanEnvelope(
    val plan: AiPlan,
)
