/*
 * Serializable wrapper that nests one invitation preview under an invitation key.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
class FamilyInvitationPreviewEnvelope(
    val invitation: FamilyInvitationPreview,
)
