/*
 * Serializable plan step with a position, label and optional entity id.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanStep(
    val ordinal: Int,
    val label: String,
    val affectedEntityId: String? = null,
)
