/*
 * Serializable payload carrying an expected version, per-target expected versions and an
 * idempotency key.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmAndExecutePlanRequest(
    val expectedVersion: Long,
    val expectedTargetVersions: List<PlanTargetVersion>,
    val idempotencyKey: String,
)
