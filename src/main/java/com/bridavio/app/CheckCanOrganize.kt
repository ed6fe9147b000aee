/*
 * Asks the BoxApi client whether the given workspace can be organized.
 */
package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.Workspace

suspend fun checkCanOrganize(
    client: BoxApi,
    workspace: Workspace,
): Boolean = client.canOrganize(workspace)
