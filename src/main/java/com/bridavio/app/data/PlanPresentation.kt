/*
 * Serializable step list plus recovery string; with no defaults, decoding requires both fields.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable data class PlanPresentation(val steps: List<PlanStep>, val recovery: String)
