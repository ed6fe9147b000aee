package com.bridavio.app

import com.bridavio.app.data.InventoryAction

internal suspend fun AppViewModel.undoActionUpdate(
    ready: AppState.Ready,
    action: InventoryAction
): AppState.Ready {
    // A missing eligibility entry counts as not eligible, and the state is returned unchanged.
    if (ready.undoEligibility[action.id]?.eligible != true) return ready
    val item = api!!.undoAction(ready.workspace.id, action.id)
    // If no item has this id, the list is unchanged.
    val items = ready.items.map { existing -> if (existing.id == item.id) item else existing }
    return ready.copy(
        items = items,
        lastUndone = item,
        suggestions = emptyList(),
        undoEligibility = emptyMap(),
        statusMessage = "Change undone"
    )
}
