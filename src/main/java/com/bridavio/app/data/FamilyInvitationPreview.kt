/*
 * Serializable invitation preview where inviter name and member workspace id may be omitted,
 * decoding as null.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
class FamilyInvitationPreview(
    val workspaceName: String,
    val inviterDisplayName: String? = null,
    val memberWorkspaceId: String? = null,
    val expiresAt: String,
)
