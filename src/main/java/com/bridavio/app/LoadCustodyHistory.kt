/*
 * Fetches one entity's custody history through the client within the ready state's workspace.
 */
package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.CustodyHistory
import com.bridavio.app.data.InventoryEntity

suspend fun loadCustodyHistory(
    client: BoxApi,
    current: AppState.Ready,
    entity: InventoryEntity,
): CustodyHistory = client.custodyHistory(current.workspace.id, entity.id)
