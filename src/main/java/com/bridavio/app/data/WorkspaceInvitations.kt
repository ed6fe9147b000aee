/*
 * Wraps the invitation list so it serializes under an invitations field.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceInvitations(val invitations: List<WorkspaceInvitation>)
