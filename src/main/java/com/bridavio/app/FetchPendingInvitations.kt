/*
 * Returns the pending invitations list from the API without changing it.
 */
package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.WorkspaceInvitation

internal suspend fun BoxApi.fetchPendingInvitations(): List<WorkspaceInvitation> =
    pendingInvitations()
