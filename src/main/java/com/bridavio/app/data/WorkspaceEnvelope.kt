package com.bridavio.app.data

import kotlinx.serialization.Serializable

// Wraps the workspace list that the server returns under `workspaces`.
@Serializable
data class WorkspaceEnvelope(
    val workspaces: List<Workspace>,
)
