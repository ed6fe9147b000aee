/*
 * Builds one entity's action history by fetching every workspace action and filtering it locally.
 */
package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.InventoryAction
import com.bridavio.app.data.InventoryEntity

/**
 * Keeps the client's order and only actions whose targetEntityId matches; the result is empty if
 * none match.
 */
suspend fun loadEntityHistory(
    client: BoxApi,
    current: AppState.Ready,
    entity: InventoryEntity,
): List<InventoryAction> =
    client.actions(current.workspace.id)
        .actions
        .filter { it.targetEntityId == entity.id }
