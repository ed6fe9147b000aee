package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.OrganizingActivity
import com.bridavio.app.data.PrivateRequestScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var _state: MutableStateFlow<AppState>
    private lateinit var privateScope: PrivateRequestScope
    private var planPoll: Job? = null
    private var assistantPoll: Job? = null
    private var scanPoll: Job? = null
    private var api: BoxApi? = null

    // Polls the scan every two seconds, at most 90 times, until it completes or fails.
    private fun pollScan(scanId: String, workspaceId: String) {
        // Only one scan poll runs at a time. Starting a new one stops the previous one.
        scanPoll?.cancel()
        val initialScope = privateScope.snapshot()
        scanPoll = viewModelScope.launch {
            // 90 tries two seconds apart cover about 180 seconds. After that, polling stops and
            // the scan keeps its last status.
            repeat(90) {
                delay(2_000)
                val active = _state.value as? AppState.Ready ?: return@launch
                // The state may have changed during the delay, so stop if the private scope was
                // replaced, the workspace switched or another scan became active.
                if (!privateScope.isCurrent(initialScope) || active.workspace.id != workspaceId || active.scan?.id != scanId) return@launch
                val scan = try {
                    api!!.scan(workspaceId, scanId)
                } catch (error: Throwable) {
                    reportPollFailure(error, initialScope) { it.scan?.id == scanId }
                    return@launch
                }
                val current = _state.value as? AppState.Ready ?: return@launch
                // Check again after the network call, so a late response never overwrites a newer
                // scan or workspace.
                if (!privateScope.isCurrent(initialScope) || current.workspace.id != workspaceId || current.scan?.id != scanId) return@launch
                _state.value = current.copy(scan = scan)
                // Both statuses end polling, but only a completed scan changes inventory and
                // organizing targets.
                if (scan.status == "completed" || scan.status == "failed") {
                    if (scan.status == "completed") {
                        refreshInventory()
                        refreshOrganizingTargets()
                    }
                    refreshSupporting()
                    return@launch
                }
            }
        }
    }

    fun openOrganizingActivity(activity: OrganizingActivity) = launch {
        val ready = _state.value as? AppState.Ready ?: return@launch
        val client = api ?: return@launch
        // The busy flag blocks a second open from starting while this one is still loading.
        if (!ready.canOrganize || ready.busy) return@launch
        val initialScope = privateScope.snapshot()
        val workspaceId = ready.workspace.id
        _state.value = ready.copy(busy = true, error = null)
        try {
            when (activity.kind) {
                "spatial_video" -> {
                    val scan = client.scan(workspaceId, activity.id)
                    val current = _state.value as? AppState.Ready ?: return@launch
                    // Drop the result if the private scope changed while the request was in
                    // flight.
                    if (!privateScope.isCurrent(initialScope)) return@launch
                    assistantPoll?.cancel()
                    planPoll?.cancel()
                    _state.value = current.copy(scan = scan, latestTurn = null, messages = emptyList(), plan = null, planLoading = false, busy = false)
                    if (scan.status == "processing") pollScan(scan.id, workspaceId)
                }
                "conversation" -> {
                    val session = client.assistantSession(workspaceId, activity.id)
                    val latestTurn = session.latestTurn
                    val current = _state.value as? AppState.Ready ?: return@launch
                    if (!privateScope.isCurrent(initialScope)) return@launch
                    scanPoll?.cancel()
                    assistantPoll?.cancel()
                    planPoll?.cancel()
                    _state.value = current.copy(
                        scan = null,
                        latestTurn = latestTurn,
                        messages = session.messages,
                        plan = null,
                        planLoading = false,
                        busy = false,
                    )
                    // Only unfinished turns need polling. A completed turn goes straight to
                    // loading its plan.
                    if (latestTurn != null && latestTurn.state in listOf("queued", "processing")) {
                        pollAssistantTurn(workspaceId, session.id, latestTurn.id)
                    }
                    if (latestTurn?.state == "completed") {
                        loadPlanForTurn(workspaceId, latestTurn.id)
                    }
                }
                else -> {
                    // Ignore any unsupported activity kind.
                    _state.value = ready.copy(busy = false)
                }
            }
        } catch (error: CancellationException) {
            // Rethrow cancellation so that a cancelled coroutine is not reported as a failure.
            throw error
        } catch (error: Exception) {
            fail(error, initialScope)
        }
    }
}
