/*
 * Fetches one entity's attachments through the client, scoped to the ready state's workspace.
 */
package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.InventoryAttachment
import com.bridavio.app.data.InventoryEntity

/**
 * The workspace id comes from current, not from the entity.
 */
suspend fun loadAttachments(
    client: BoxApi,
    current: AppState.Ready,
    entity: InventoryEntity,
): List<InventoryAttachment> = client.attachments(current.workspace.id, entity.id)
