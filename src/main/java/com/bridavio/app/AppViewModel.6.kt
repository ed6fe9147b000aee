package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.InventoryEntity
import com.bridavio.app.data.PrivateRequestScope
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var api: BoxApi? = null
    private val _state = MutableStateFlow<AppState>(AppState.Booting)
    private val privateScope = PrivateRequestScope()

    // Marks the entity as selected, then loads its tags, history, undo eligibility, image previews
    // and custody record, and publishes them only if the selection is still current.
    fun selectItem(entity: InventoryEntity?) = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val requestScope = privateScope.snapshot()
        // The previous entity's details are cleared at once so they never show under the new
        // selection.
        _state.value = current.copy(
            selected = entity,
            tags = emptyList(),
            entityTags = null,
            history = emptyList(),
            eligibleActions = emptyMap(),
            attachments = emptyList(),
            attachmentBytes = emptyMap(),
            custodyHistory = null,
        )
        if (entity == null) return@launch
        runCatching {
            val api = this@AppViewModel.api!!
            // Tags and entity tags pass no fallback, so their failures reach fail() and abort the
            // whole load.
            val tags = api.tags(current.workspace.id, entity.contentSpaceId)
            val entityTags = api.entityTags(current.workspace.id, entity.id)
            val history = retainUnlessUnauthorized(emptyList()) {
                api.actions(current.workspace.id, entity.id)
            }
            val eligible = history
                .filter { it.actionKind in listOf("rename", "move", "archive", "quantity_adjustment") }
                .mapNotNull { action ->
                    retainUnlessUnauthorized(null) {
                        action.id to api.eligibility(current.workspace.id, action.id)
                    }
                }
                .toMap()
            val attachments = retainUnlessUnauthorized(emptyList()) {
                api.attachments(current.workspace.id, entity.id)
            }
            // At most four image attachments are downloaded for previews.
            val attachmentBytes = attachments
                .filter { it.detectedMime.startsWith("image/") }
                .take(4)
                .mapNotNull { attachment ->
                    retainUnlessUnauthorized(null) {
                        api.bytes(attachment)
                    }?.let { attachment.id to it }
                }
                .toMap()
            // Custody history is loaded only for items in team workspaces; otherwise it stays
            // null.
            val custodyHistory = if (current.workspace.mode == "team" && entity.kind == "item") {
                retainUnlessUnauthorized(null) {
                    api.custodyHistory(current.workspace.id, entity.id)
                }
            } else null
            // The state is read again here, not taken from current, because it may have changed
            // during the requests above.
            val readyState = _state.value as? AppState.Ready ?: return@runCatching
            // A slower load for an earlier selection must not overwrite a newer one, so results
            // are published only while the request scope is still current and the same entity is
            // selected.
            if (privateScope.isCurrent(requestScope) && readyState.selected?.id == entity.id) {
                _state.value = readyState.copy(
                    tags = tags,
                    entityTags = entityTags,
                    history = history,
                    eligibleActions = eligible,
                    attachments = attachments,
                    attachmentBytes = attachmentBytes,
                    custodyHistory = custodyHistory,
                )
            }
        }.onFailure { fail(it, requestScope) }
    }

}
