package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bridavio.app.data.ApiException
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.PreferencesServerOriginStore
import com.bridavio.app.data.PrivateRequestScope
import com.bridavio.app.data.Workspace
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.CancellationException

// This file shows part 2 of 15 of the AppViewModel class. It holds the workspace-opening
// and workspace-choosing launches, and the fields they read. The members used here that
// are declared in other parts are listed below, one signature per line:
//   private suspend fun selectWorkspaceInternal(user: User, workspaces: List<Workspace>, workspace: Workspace, scope: Long)
//   private fun launch(block: suspend () -> Unit): Job
//   private fun userMessage(error: Throwable): String
//   fun signedOut()
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val serverOriginStore = PreferencesServerOriginStore(application)
    internal var api: BoxApi? = null
    internal val _state = MutableStateFlow<AppState>(AppState.checking)
    internal val privateScope = PrivateRequestScope()

    private fun openNewWorkspace(createOrJoin: suspend (BoxApi) -> String): Job = launch {
        val choice = _state.value as? AppState.WorkspaceChoice ?: return@launch
        val api = api ?: return@launch
        if (choice.busy) return@launch
        // Taken before any suspension, so any result or error arriving after privateScope has
        // moved past this snapshot is dropped rather than written over newer state.
        val scope = privateScope.snapshot()
        var workspaceId: String? = choice.pendingWorkspaceId
        // Set before suspending, so a second call while this one runs returns at the busy check.
        _state.value = choice.copy(error = null, busy = true)
        try {
            // A workspace created or joined earlier is reused instead of creating another one.
            if (workspaceId == null) {
                workspaceId = createOrJoin(api)
            }
            if (!privateScope.isCurrent(scope)) return@launch
            val workspaces = api.workspaces().filter { it.state == "active" }
            // first throws if the id is not among active workspaces; that is caught below and
            // shown as an error.
            val workspace = workspaces.first { it.id == workspaceId }
            selectWorkspaceInternal(choice.user, workspaces, workspace, scope)
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of showing an error message.
            throw cancellation
        } catch (error: Exception) {
            if (!privateScope.isCurrent(scope)) return@launch
            if (error is ApiException && error.status == 401) {
                signedOut()
            } else {
                // Keeping the created or joined id means a retry skips createOrJoin and does not
                // make a second workspace.
                _state.value = choice.copy(error = userMessage(error), pendingWorkspaceId = workspaceId)
            }
        }
    }

    fun chooseWorkspace(workspace: Workspace) = launch {
        val choice = _state.value as? AppState.WorkspaceChoice ?: return@launch
        if (choice.busy) return@launch
        _state.value = choice.copy(error = null, busy = true)
        privateScope.snapshot().also { scope ->
            try {
                selectWorkspaceInternal(choice.user, choice.workspaces, workspace, scope)
            } catch (error: Throwable) {
                if (!privateScope.isCurrent(scope)) return@launch
                if (error is ApiException && error.status == 401) {
                    api?.clearSession()
                    // Requires a stored server origin; without one this throws.
                    _state.value = AppState.SignedOut(requireNotNull(serverOriginStore.load()))
                } else {
                    _state.value = choice.copy(error = userMessage(error))
                }
            }
        }
    }

}
