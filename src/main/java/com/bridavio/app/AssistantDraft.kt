/*
 * Identifies an organizing request by its inputs, so identical resends compare equal.
 */
package com.bridavio.app

import android.net.Uri

internal data class AssistantDraft(
    val workspaceId: String,
    val text: String,
    val locationId: String?,
    val mediaUri: Uri?,
    val mediaType: String?,
    val clarificationId: String?
)
