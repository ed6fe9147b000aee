/*
 * Serializable body for rejecting a plan, carrying only the caller's expected version.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RejectPlanRequest(
    val expectedVersion: Long,
)
