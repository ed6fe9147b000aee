/*
 * Serializable payload of a plan version, confirmation token and expected per-target versions.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ExecutePlanRequest(
    val planVersion: Long,
    val confirmationToken: String,
    val expectedTargetVersions: List<PlanTargetVersion>
)
