/*
 * Serializable plan execution result carrying the plan identifier and its state as plain strings.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ExecutePlanResponse(
    val planId: String,
    val state: String,
)
