/*
 * Accepts the invitation by its id and returns the workspace id carried in the response.
 */
package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.WorkspaceInvitation

internal suspend fun BoxApi.acceptWorkspaceInvitation(invitation: WorkspaceInvitation): String =
    acceptInvitation(invitation.id).workspace.id
