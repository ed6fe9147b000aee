/*
 * Creates a workspace under the name with surrounding whitespace trimmed and returns the new
 * workspace's id.
 */
package com.bridavio.app

import com.bridavio.app.data.BoxApi

internal suspend fun BoxApi.createFirstWorkspace(name: String): String =
    createWorkspace(name.trim()).workspace.id
