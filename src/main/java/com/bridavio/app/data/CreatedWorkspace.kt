/*
 * Serializable wrapper that holds a single WorkspaceReference under the "workspace" field.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreatedWorkspace(
    val workspace: WorkspaceReference,
)
