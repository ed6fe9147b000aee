/*
 * Serializable plan result whose lists default to empty, so decoding tolerates absent fields.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanOutcome(
    val steps: List<PlanOutcomeStep> = emptyList(),
    val affectedLinks: List<PlanOutcomeLink> = emptyList(),
)
