/*
 * Serializable link entry; id and kind have no defaults, so decoding requires both.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanOutcomeLink(
    val id: String,
    val kind: String,
)
