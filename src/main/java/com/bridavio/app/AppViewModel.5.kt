package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.PrivateRequestScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow<AppState>(AppState.Loading)
    private val privateScope = PrivateRequestScope()
    private var api: BoxApi? = null

    // Bumped on every inventory refresh so that responses of older requests are dropped.
    private var inventoryGeneration = 0

    fun openInventoryEntity(id: String) = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val scope = privateScope.snapshot()
        try {
            val entity = requireNotNull(api).inventory(current.workspace.id, id)
            // Ignore the result if the private request scope changed while loading.
            if (privateScope.isCurrent(scope)) selectItem(entity)
        } catch (error: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of being reported as a failure.
            throw error
        } catch (error: Exception) {
            fail(error, scope)
        }
    }

    fun toggleArchived() {
        val current = _state.value as? AppState.Ready ?: return
        // The selection is cleared because the archived flag changes which items the list shows.
        _state.value = current.copy(archived = !current.archived, selectedItem = null)
        refreshInventory()
    }

    fun refreshInventory(append: Boolean = false) = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val generation = ++inventoryGeneration
        _state.value = current.copy(loading = true, error = null)
        try {
            val page = api!!.listInventory(
                current.workspace.id,
                current.workspace.defaultContentSpaceId,
                archived = current.archived,
                cursor = if (append) current.nextCursor else null,
            )
            val latest = _state.value as? AppState.Ready ?: return@launch
            // Another refresh started or the workspace switched while this page loaded, so this
            // response is stale and must not overwrite the newer state.
            if (generation != inventoryGeneration || latest.workspace.id != current.workspace.id) return@launch
            _state.value = latest.copy(
                items = if (append) (current.items + page.items).distinctBy { it.id } else page.items,
                nextCursor = page.nextCursor,
                loading = false,
            )
        } catch (error: Throwable) {
            // Only the newest refresh may report an error.
            if (generation == inventoryGeneration) fail(error)
        }
    }

}
