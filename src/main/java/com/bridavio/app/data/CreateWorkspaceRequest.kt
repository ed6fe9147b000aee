/*
 * Serializable request body carrying only the workspace name string.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateWorkspaceRequest(
    val name: String,
)
