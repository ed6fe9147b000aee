/*
 * Models an AI plan that kotlinx.serialization encodes and decodes.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * Fields without defaults are required when decoding, while presentation and outcome become null
 * when absent.
 */
@Serializable
data class AiPlan(
    val id: String,
    val sourceTurnId: String,
    val risk: String,
    val state: String,
    val version: Long,
    val summary: String,
    val presentation: PlanPresentation? = null,
    val outcome: PlanOutcome? = null,
    val targetVersions: List<PlanTargetVersion>,
    val expiresAt: String,
)
