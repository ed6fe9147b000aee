/*
 * Serializable holder for an optional semantic request id, null when absent.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SemanticSearchSchedule(
    val semanticRequestId: String? = null,
)
