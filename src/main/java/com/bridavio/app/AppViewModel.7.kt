package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.CreateInventoryDraft
import com.bridavio.app.data.CreateInventoryRequest
import com.bridavio.app.data.InventoryEntity
import com.bridavio.app.data.PrivateRequestScope
import com.bridavio.app.data.UpdateInventoryRequest
import java.util.UUID
import kotlinx.coroutines.Job

// Entity, item and tag actions (create, update, archive, move, adjust quantity and set tags).
// Each action runs its change through mutate() against the current Ready state.
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val privateScope = PrivateRequestScope()
    /**
     * Actions throw through requireNotNull while this is still null.
     */
    private var api: BoxApi? = null

    fun createEntity(draft: CreateInventoryDraft, onCreated: (String) -> Unit) = mutate { ready ->
        val scope = privateScope.snapshot()
        // Locations never track stock: tracking mode is forced to "none" and quantity to "0",
        // whatever the draft holds.
        val entity = requireNotNull(api).createInventory(
            ready.workspace.id,
            CreateInventoryRequest(
                inventoryId = draft.entityId,
                contentSpaceId = ready.workspace.defaultContentSpaceId,
                parentId = draft.parentId,
                inventoryKind = draft.kind,
                name = draft.name.trim(),
                trackingMode = if (draft.kind == "location") "none" else draft.trackingMode,
                quantity = if (draft.kind == "location") "0" else draft.quantity.trim(),
                idempotencyKey = draft.idempotencyKey,
            ),
        )
        // Only report back if no newer private request has replaced this one meanwhile.
        if (privateScope.isCurrent(scope)) {
            onCreated(entity.id)
            if (entity.kind == "location") refreshOrganizingTargets()
        }
        // The new entity goes first and any earlier copy with the same id is dropped, so a retried
        // create never lists it twice. The list and message update even when a newer request made
        // the callback above skip.
        ready.copy(items = listOf(entity) + ready.items.filterNot { it.id == entity.id }, message = getApplication<Application>().getString(R.string.inventory_saved_named, entity.name))
    }

    fun updateEntity(name: String, description: String, notes: String, parent: InventoryEntity?) = mutate { ready ->
        val selected = ready.selected ?: return@mutate ready
        // Version, sort order and item details come unchanged from the selected entry. Only name,
        // parent, description and notes are edited, with a fresh command id per call.
        val updated = requireNotNull(api).updateInventory(
            ready.workspace.id,
            selected.id,
            UpdateInventoryRequest(
                commandId = UUID.randomUUID().toString(),
                version = selected.version,
                name = name.trim(),
                parentId = parent?.id,
                description = description.trim(),
                notes = notes.trim(),
                sortOrder = selected.sortOrder,
                itemDetails = selected.itemDetails,
            ),
        )
        ready.copy(items = ready.items.map { if (it.id == updated.id) updated else it }, selected = updated, message = getApplication<Application>().getString(R.string.inventory_saved_named, updated.name))
    }

    fun archiveSelected() = mutate { ready ->
        val entity = ready.selected ?: return@mutate ready
        // The third argument is the entity's current archived flag, so the same call archives an
        // active entry or restores an archived one. Either way it leaves the current list and the
        // selection is cleared.
        requireNotNull(api).archiveInventory(ready.workspace.id, entity, entity.archived)
        ready.copy(items = ready.items.filterNot { it.id == entity.id }, selected = null, message = if (entity.archived) "Restored" else "Archived")
    }

    fun moveSelected(destination: InventoryEntity?) = mutate { ready ->
        val selected = ready.selected ?: return@mutate ready
        val moved = requireNotNull(api).moveInventory(ready.workspace.id, selected, destination)
        ready.copy(items = ready.items.map { if (it.id == moved.id) moved else it }, selected = moved, message = "Moved")
    }

    fun adjustQuantity(next: String, reason: String) = mutate { ready ->
        val selected = ready.selected ?: return@mutate ready
        val updated = requireNotNull(api).adjustQuantity(ready.workspace.id, selected, next.trim(), reason.trim())
        ready.copy(items = ready.items.map { if (it.id == updated.id) updated else it }, selected = updated, message = "Quantity updated")
    }

    fun setTags(tagIds: List<String>) = mutate { ready ->
        val selected = ready.selected ?: return@mutate ready
        // Without loaded tags there is no baseline to diff against, so nothing is sent.
        val current = ready.entityTags ?: return@mutate ready
        val updated = requireNotNull(api).setTags(ready.workspace.id, selected, current, tagIds)
        ready.copy(entityTags = updated, message = "Tags updated")
    }

}
