package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.PrivateRequestScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var planPoll: Job? = null
    private var scanRetry: Pair<String, String>? = null
    private var api: BoxApi? = null
    private val _state: MutableStateFlow<AppState>
    private val privateScope: PrivateRequestScope

    // Polls the plan every two seconds, at most 60 times, until it reaches a final state
    // or the workspace, plan or request scope changes.
    private fun pollPlan(workspaceId: String, sourceTurn: String) {
        planPoll?.cancel()
        val pollScope = privateScope.snapshot()
        planPoll = viewModelScope.launch {
            // 60 ticks of 2 seconds stop polling after about two minutes.
            repeat(60) {
                delay(2_000)
                val ready = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(pollScope) || ready.workspace.id != workspaceId || ready.aiPlan?.sourceTurnId != sourceTurn) return@launch
                val read = runCatching { api!!.planForTurn(workspaceId, sourceTurn) }
                read.exceptionOrNull()?.let { error ->
                    if (isRetryableOrganizingRead(error)) return@repeat
                    reportPollFailure(error, pollScope) { it.aiPlan?.sourceTurnId == sourceTurn }
                    return@launch
                }
                val plan = read.getOrThrow()
                val current = _state.value as? AppState.Ready ?: return@launch
                // Check again after the read, because the workspace, plan or scope may have
                // changed while the request was in flight, and a stale plan must not overwrite the
                // newer state.
                if (!privateScope.isCurrent(pollScope) || current.workspace.id != workspaceId || current.aiPlan?.sourceTurnId != sourceTurn) return@launch
                _state.value = current.copy(aiPlan = plan)
                if (plan.state in listOf("executed", "rejected", "expired", "conflicted", "failed", "cancelled")) {
                    refreshInventory()
                    refreshSupporting()
                    refreshOrganizingTargets()
                    return@launch
                }
            }
        }
    }

    fun retryScan() = launch {
        val ready = _state.value as? AppState.Ready ?: return@launch
        val scan = ready.scan ?: return@launch
        if (ready.busy || scan.status != "failed" || scan.error?.retryable != true) return@launch
        val scope = privateScope.snapshot()
        // Reuse the same idempotency key while retrying the same scan.
        val key = scanRetry?.takeIf { it.first == scan.id }?.second ?: UUID.randomUUID().toString()
        // Store the key before submitting, so a failed attempt makes the next retry of this scan
        // send the same key.
        scanRetry = scan.id to key
        _state.value = ready.copy(busy = true)
        try {
            val replacement = requireNotNull(api).submitScan(ready.workspace.id, scan.id, key)
            val current = _state.value as? AppState.Ready ?: return@launch
            if (!privateScope.isCurrent(scope)) return@launch
            // Cleared only on success, so a later failure of the replacement scan gets a fresh
            // key.
            scanRetry = null
            _state.value = current.copy(scan = replacement, busy = false)
            pollScan(replacement.id, ready.workspace.id)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            fail(cause, scope)
        }
    }

}
