/*
 * Serializable wrapper carrying the list of resolved labels under a single results field.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ResolvedLabelsResponse(val results: List<ResolvedLabel>)
