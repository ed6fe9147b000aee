package com.bridavio.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Publishes upload progress on the main thread; aborts if the workspace scope is no longer current.
suspend fun reportOrganizingProgress(
    viewModel: AppViewModel,
    scope: Long,
    confirmed: Long,
    total: Long,
) = withContext(Dispatchers.Main.immediate) {
    // A stale scope cancels the caller instead of writing progress into another workspace's state.
    if (!viewModel.privateScope.isCurrent(scope)) throw CancellationException("Workspace changed")
    // Progress is dropped when the state is not Ready.
    viewModel._state.value = (viewModel._state.value as? AppState.Ready)?.copy(
        organizingUpload = OrganizingUploadProgress(confirmed, total),
    ) ?: return@withContext
}
