/*
 * Sealed set of three invitation pages: the link step, an invitation preview, and the joined
 * workspace.
 */
package com.bridavio.app

import com.bridavio.app.data.FamilyInvitationPreview
import com.bridavio.app.data.WorkspaceReference

/**
 * Sealed, so an exhaustive when over this type must handle all three cases.
 */
sealed interface InvitationPage {
    data object Link : InvitationPage
    data class Preview(val invitation: FamilyInvitationPreview) : InvitationPage
    data class Joined(val workspace: WorkspaceReference) : InvitationPage
}
