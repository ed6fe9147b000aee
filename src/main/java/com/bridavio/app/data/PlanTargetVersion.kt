/*
 * Serializable pair of an entity id and its expected version number.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanTargetVersion(
    val entityId: String,
    val expectedVersion: Long,
)
