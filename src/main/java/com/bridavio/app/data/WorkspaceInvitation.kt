/*
 * Serializable record of one workspace invitation, naming the workspace and the inviter.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceInvitation(
    val id: String,
    val workspace: WorkspaceReference,
    val inviterName: String,
)
