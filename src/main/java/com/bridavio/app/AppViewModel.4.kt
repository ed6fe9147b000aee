package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bridavio.app.data.ApiException
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.PreferencesServerOriginStore
import com.bridavio.app.data.PrivateRequestScope
import com.bridavio.app.data.User
import com.bridavio.app.data.Workspace
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val preferences = AndroidPreferenceStore(application)
    private val serverOriginStore = PreferencesServerOriginStore(preferences)
    private var api: BoxApi? = null

    private val _state = MutableStateFlow<AppState>(AppState.Loading)
    private val privateScope = PrivateRequestScope()
    private var searchJob: Job? = null
    private var targetsJob: Job? = null

    internal suspend fun openInvitedWorkspace(
        workspaceId: String,
        expectedUserId: String,
        expectedOrigin: String,
    ) {
        // The current session must already point at the server the invitation came from.
        val invitedApi = checkNotNull(api?.takeIf { it.origin.toString().trimEnd('/') == expectedOrigin })
        val invitationScope = privateScope.snapshot()
        try {
            val user = invitedApi.me()
            check(user.id == expectedUserId)
            // The scope may have moved on during the request, so stale results are discarded
            // before they are used.
            check(privateScope.isCurrent(invitationScope))
            val workspaces = invitedApi.workspaces().filter { workspace -> workspace.state == "active" }
            check(privateScope.isCurrent(invitationScope))
            val workspace = workspaces.firstOrNull { it.id == workspaceId }
                ?: throw IOException("The joined workspace is not available yet.")
            selectWorkspaceInternal(user, workspaces, workspace, invitationScope)
            val selected = _state.value as? AppState.Ready
            // selectWorkspaceInternal returns quietly when its scope is stale, so confirm that the
            // Ready state really holds this user and workspace.
            check(selected != null && selected.user.id == expectedUserId && selected.workspace.id == workspaceId)
        } catch (error: ApiException) {
            // An unauthorized response ends the session for this scope; the error still reaches
            // the caller.
            if (error.status == 401) fail(error, invitationScope)
            throw error
        }
    }

    private suspend fun selectWorkspaceInternal(
        user: User,
        workspaces: List<Workspace>,
        workspace: Workspace,
        selectionScope: Long,
    ) {
        val currentApi = requireNotNull(api)
        currentApi.selectWorkspace(workspace.id)
        val organize = retainUnlessUnauthorized(false) {
            currentApi.canOrganizeInWorkspace(workspace)
        }
        // The server-side selection has already been sent; when stale, only the local state update
        // is skipped.
        if (!privateScope.isCurrent(selectionScope)) return
        resetPrivateWork()
        _state.value = AppState.Ready(
            user = user,
            workspace = workspace,
            workspaces = workspaces,
            serverOrigin = requireNotNull(serverOriginStore.load()),
            canOrganize = organize,
        )
        // These refreshes read _state, so they must run after Ready is published; targets load
        // only when organizing is allowed.
        refreshInventory()
        refreshSupporting()
        if (organize) refreshOrganizingTargets()
    }

    fun changeWorkspace() {
        val current = _state.value as? AppState.Ready ?: return
        resetPrivateWork()
        _state.value = AppState.WorkspaceChoice(
            user = current.user,
            workspaces = current.workspaces,
        )
    }

    fun changeSearch(query: String, includeArchived: Boolean) {
        val current = _state.value as? AppState.Ready ?: return
        // Cancel so that an older query's results cannot land after the text changed.
        searchJob?.cancel()
        _state.value = current.copy(search = InventorySearch(query, includeArchived))
    }

    fun submitSearch() {
        val current = _state.value as? AppState.Ready ?: return
        // The trimmed query is sent, while the state keeps the text as typed; a blank query sends
        // nothing.
        val query = current.search.query.trim()
        val currentApi = api ?: return
        if (query.isEmpty()) return
        val workspaceId = current.workspace.id
        // Captured before launching so that a result arriving after a scope change can be
        // recognized.
        val requestScope = privateScope.snapshot()
        val includeArchived = current.search.includeArchived
        searchJob?.cancel()
        _state.value = current.copy(
            search = InventorySearch(
                query = current.search.query,
                includeArchived = includeArchived,
                isLoading = true,
            ),
        )
        searchJob = viewModelScope.launch {
            runSearch(
                currentApi = currentApi,
                workspaceId = workspaceId,
                query = query,
                includeArchived = includeArchived,
                owningViewModel = this@AppViewModel,
                requestScope = requestScope,
            )
        }
    }

    fun refreshOrganizingTargets() {
        val current = _state.value as? AppState.Ready ?: return
        if (!current.canOrganize) return
        targetsJob?.cancel()
        val requestScope = privateScope.snapshot()
        targetsJob = launch {
            try {
                val targets = requireNotNull(api).organizingTargets(current.workspace.id)
                // Copy onto the latest state, not the captured one, so changes made while the
                // request ran are kept.
                val again = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(requestScope)) return@launch
                _state.value = again.copy(
                    organizingTargets = targets,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                fail(error, requestScope)
            }
        }
    }

}
