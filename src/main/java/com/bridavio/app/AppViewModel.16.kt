package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bridavio.app.data.ApiException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Owns app state and orchestration. */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    fun refreshAccountProfile() = launch {
        val client = api ?: return@launch
        val generation = privateScope.snapshot()
        try {
            val user = client.me()
            // A sign-out while the request was in flight invalidates the generation, so the result
            // is discarded.
            if (!privateScope.isCurrent(generation)) return@launch
            _state.value = when (val state = _state.value) {
                is AppState.Ready ->
                    if (state.user.id == user.id) state.copy(user = user) else state
                is AppState.WorkspaceChoice ->
                    if (state.user.id == user.id) state.copy(user = user) else state
                is AppState.WorkspaceUnavailable ->
                    if (state.user.id == user.id) state.copy(user = user) else state
                else -> state
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed as an ordinary failure.
            throw cancelled
        } catch (error: ApiException) {
            // Only 401 ends the session; other API errors and IO errors leave the profile as it
            // was.
            if (error.status == 401) fail(error, generation)
        } catch (_: IOException) {
        }
    }

    fun clearMessage() {
        val current = _state.value as? AppState.Ready ?: return
        _state.value = current.copy(message = null)
    }

    fun deviceWorkflowFailed(error: Throwable) {
        message(error)
    }

    private fun mutate(
        block: suspend (AppState.Ready) -> AppState.Ready,
    ) = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        // Only one mutation runs at a time; calls made while busy are dropped, not queued.
        if (current.busy) return@launch
        val generation = privateScope.snapshot()
        _state.value = current.copy(busy = true)
        try {
            val updated = block(current)
            val latest = _state.value as? AppState.Ready ?: return@launch
            // A sign-out or a workspace switch during the block makes its result stale, so it is
            // dropped instead of overwriting newer state.
            if (!privateScope.isCurrent(generation) || latest.workspace.id != current.workspace.id) {
                return@launch
            }
            val latestSelected = latest.selected
            // Selection-scoped fields from the block are applied only if the same record is still
            // selected. Otherwise a late result would land on another record.
            val reconcile = latestSelected?.id == current.selected?.id
            _state.value = latest.copy(
                items = if (current.items === updated.items) latest.items else updated.items,
                selected = if (reconcile && current.selected != updated.selected) {
                    updated.selected
                } else {
                    latest.selected
                },
                entityTags = if (reconcile && current.entityTags != updated.entityTags) {
                    updated.entityTags
                } else {
                    latest.entityTags
                },
                history = if (reconcile && current.history != updated.history) {
                    updated.history
                } else {
                    latest.history
                },
                undoEligibility = if (reconcile && current.undoEligibility != updated.undoEligibility) {
                    updated.undoEligibility
                } else {
                    latest.undoEligibility
                },
                busy = false,
                message = updated.message,
            )
        } catch (error: Throwable) {
            fail(error, generation)
        }
    }

    private fun launch(block: suspend () -> Unit) = viewModelScope.launch { block() }

    private suspend fun <T> retainUnlessUnauthorized(fallback: T, block: suspend () -> T): T {
        return try {
            block()
        } catch (error: ApiException) {
            // An unauthorized error must still reach the caller so it can sign out; every other
            // failure yields the fallback.
            if (error.status == 401) throw error
            fallback
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            fallback
        }
    }

    private fun reportPollFailure(
        error: Throwable,
        generation: Long,
        shouldReport: (AppState.Ready) -> Boolean,
    ) {
        if (error is CancellationException || !privateScope.isCurrent(generation)) return
        if (error is ApiException && error.status == 401) {
            fail(error, generation)
            return
        }
        val current = _state.value as? AppState.Ready ?: return
        if (shouldReport(current)) message(error)
    }

    private fun fail(error: Throwable, generation: Long? = null) {
        if (generation != null && !privateScope.isCurrent(generation)) return
        if (error is CancellationException) return
        // A 401 drops all private work and the session. requireNotNull throws if no server origin
        // is stored.
        if (error is ApiException && error.status == 401) {
            resetPrivateWork()
            api?.clearSession()
            _state.value = AppState.SignedOut(requireNotNull(serverOriginStore.load()))
            return
        }
        val current = _state.value
        if (current is AppState.Ready) {
            _state.value = current.copy(
                refreshing = false,
                pendingAction = null,
                busy = false,
                message = error.userMessage(),
            )
        }
    }

    private fun message(error: Throwable) {
        val current = _state.value
        if (current is AppState.Ready) _state.value = current.copy(message = error.userMessage())
    }

    private fun Throwable.userMessage(): String = when {
        this is ApiException && code == "contact_verification_required" ->
            getApplication<Application>().getString(R.string.contact_verification_needed)
        this is ApiException && code == "account_link_required" ->
            "Link this login to your existing Box AI account on the web, then try again."
        this is ApiException && status == 403 -> "You do not have permission for that action."
        this is ApiException && status == 409 -> "This record changed. Refresh and try again."
        this is ApiException -> message!!
        else -> message ?: "The request could not be completed."
    }

    private fun resetPrivateWork() {
        // Invalidating the generation makes isCurrent checks in work still running return false.
        privateScope.invalidate()
        inventoryGeneration++
        searchJob?.cancel()
        targetsJob?.cancel()
        scanRetry = null
        assistantSubmission?.releaseStagedFile()
        assistantSubmission = null
        confirmationKeys.clear()
        scanPoll?.cancel()
        assistantPoll?.cancel()
        planPoll?.cancel()
    }

    override fun onCleared() {
        assistantSubmission?.releaseStagedFile()
        super.onCleared()
    }
}
