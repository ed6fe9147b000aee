/*
 * Fetches undo eligibility for one action in the ready state's current workspace.
 */
package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.InventoryAction
import com.bridavio.app.data.UndoEligibility

/**
 * Tags the result with the action id, so an id "a1" yields "a1" paired with its eligibility.
 */
suspend fun checkUndoEligibility(
    action: InventoryAction,
    client: BoxApi,
    current: AppState.Ready,
): Pair<String, UndoEligibility> = action.id to client.undoEligibility(current.workspace.id, action.id)
