package com.bridavio.app

import com.bridavio.app.data.ApiException
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.InventorySearchHit
import com.bridavio.app.data.SemanticSearchResponse
import kotlinx.coroutines.CancellationException

/**
 * Keyword results are shown first, then semantic search is polled. Every state write goes through
 * updateSearch, so results for a stale scope or another workspace are dropped.
 */
internal suspend fun submitSearch(
    api: BoxApi,
    workspaceId: String,
    query: String,
    includeArchived: Boolean,
    model: AppViewModel,
    workspaceScope: Long
) {
    val keywordResults = try {
        api.searchInventory(workspaceId, query, includeArchived).results
    } catch (error: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as a failed search.
        throw error
    } catch (error: Exception) {
        // A 401 goes to the model's fail path instead of marking only this search as failed.
        if (error is ApiException && error.status == 401) {
            model.fail(error, workspaceScope)
            return
        }
        model.updateSearch(workspaceId, workspaceScope) { it.searchFailed() }
        return
    }
    // semanticLoading stays true from here until one of the exits below clears it.
    model.updateSearch(workspaceId, workspaceScope) { it.searchWithResults(keywordResults) }
    try {
        val semanticRequest = api.scheduleSemanticSearch(workspaceId, query, includeArchived)
        val requestId = semanticRequest.semanticRequestId
        // No request id means no semantic pass, so only the loading flag is cleared.
        if (requestId == null) {
            model.updateSearch(workspaceId, workspaceScope) { it.searchSemanticEnded() }
            return
        }
        var semanticPoll = api.semanticSearch(workspaceId, requestId)
        // Poll the semantic search every two seconds, at most 15 times.
        repeat(15) { attempt ->
            when (semanticPoll.status) {
                "complete" -> {
                    model.updateSearch(workspaceId, workspaceScope) { search ->
                        search.searchComplete(keywordResults, semanticPoll)
                    }
                    return
                }
                "failed" -> {
                    model.updateSearch(workspaceId, workspaceScope) { it.searchSemanticFailed() }
                    return
                }
                "queued", "processing" -> Unit
                else -> {
                    // An unknown status ends the semantic pass without setting exactOnly.
                    model.updateSearch(workspaceId, workspaceScope) { it.searchSemanticEnded() }
                    return
                }
            }
            // attempt 14 is the 15th status check. With 14 two-second delays between checks, this
            // gives up after about 28 seconds.
            if (attempt == 14) {
                model.updateSearch(workspaceId, workspaceScope) { it.searchSemanticFailed() }
                return
            }
            kotlinx.coroutines.delay(2_000)
            semanticPoll = api.semanticSearch(workspaceId, requestId)
        }
        model.updateSearch(workspaceId, workspaceScope) { it.searchSemanticEnded() }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (error is ApiException && error.status == 401) {
            model.fail(error, workspaceScope)
            return
        }
        model.updateSearch(workspaceId, workspaceScope) { it.searchSemanticFailed() }
    }
}

private fun AppViewModel.updateSearch(workspaceId: String, workspaceScope: Long, update: (InventorySearch) -> InventorySearch) {
    val ready = _state.value as? AppState.Ready ?: return
    // Also skips the update when the state is not Ready.
    if (!privateScope.isCurrent(workspaceScope) || ready.workspace.id != workspaceId) return
    _state.value = ready.copy(search = update(ready.search))
}

private fun InventorySearch.searchFailed() = copy(loading = false, searchFailed = true)

private fun InventorySearch.searchWithResults(results: List<InventorySearchHit>) = copy(
    loading = false,
    results = results,
    searched = true,
    semanticLoading = true
)

private fun InventorySearch.searchSemanticEnded() = copy(semanticLoading = false)

private fun InventorySearch.searchSemanticFailed() = copy(semanticLoading = false, exactOnly = true)

private fun InventorySearch.searchComplete(
    exactResults: List<InventorySearchHit>,
    semantic: SemanticSearchResponse
) = copy(
    semanticLoading = false,
    results = (exactResults + semantic.results).distinctBy { it.canonicalEntityId }
)
