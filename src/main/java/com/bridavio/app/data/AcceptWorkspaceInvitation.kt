/*
 * Holds a single invitation identifier string as a kotlinx.serialization payload.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AcceptWorkspaceInvitation(
    val invitationId: String,
)
