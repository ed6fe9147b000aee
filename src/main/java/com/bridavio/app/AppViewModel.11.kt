package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bridavio.app.data.ApiException
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.PrivateRequestScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var api: BoxApi? = null
    private val _state = MutableStateFlow<AppState>(AppState.Loading)
    private val privateScope = PrivateRequestScope()
    private var assistantSubmission: AssistantSubmission? = null
    private var assistantPoll: Job? = null
    private var planPoll: Job? = null

    fun discardOrganizingMedia() {
        val current = _state.value as? AppState.Ready ?: return
        if (!current.busy) {
            assistantSubmission?.releaseStagedFile()
            assistantSubmission = null
        }
    }

    private fun pollAssistantTurn(workspaceId: String, sessionId: String, turnId: String) {
        assistantPoll?.cancel()
        // Captured before launch, so a later change to the private scope makes this loop stop at
        // its next check.
        val snapshot = privateScope.snapshot()
        assistantPoll = viewModelScope.launch {
            // Poll every two seconds until the turn reaches a final state or the attempts run out.
            repeat(90) {
                delay(2_000)
                val current = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(snapshot) || current.workspace.id != workspaceId || current.assistantTurn?.id != turnId) return@launch
                val turn = runCatching { api!!.assistantTurn(workspaceId, sessionId, turnId) }.getOrElse { caught ->
                    reportPollFailure(caught, snapshot) { ready ->
                        ready.assistantTurn?.id == turnId
                    }
                    return@launch
                }
                // The state may have changed while the request was suspended, so the turn and
                // workspace checks run again before writing.
                val latest = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(snapshot) || latest.workspace.id != workspaceId || latest.assistantTurn?.id != turnId) return@launch
                // associateBy keeps the last entry per id, so the freshly read messages replace
                // older copies before the list is reordered by creation time.
                val updated = (latest.assistantMessages + turn.userMessage + listOfNotNull(turn.assistantMessage))
                    .associateBy { it.id }
                    .values
                    .sortedBy { it.createdAtMs }
                _state.value = latest.copy(assistantTurn = turn, assistantMessages = updated)
                if (turn.state in listOf("completed", "no_op", "failed", "cancelled")) {
                    if (turn.state == "completed") loadPlanForTurn(workspaceId, turn.id)
                    refreshSupporting()
                    return@launch
                }
            }
        }
    }

    fun retryOrganizingPlanRead() {
        val current = _state.value as? AppState.Ready ?: return
        val turn = current.assistantTurn ?: return
        if (!current.planReadFailed || current.busy) return
        _state.value = current.copy(planReadFailed = false)
        loadPlanForTurn(current.workspace.id, turn.id)
    }

    private fun loadPlanForTurn(workspaceId: String, turnId: String) {
        planPoll?.cancel()
        val snapshot = privateScope.snapshot()
        // Checked outside the coroutine, so a missing api throws in the caller instead of inside
        // the launched job.
        val client = requireNotNull(api)
        planPoll = viewModelScope.launch {
            // Backoff between retries of a failed plan read; one more attempt than delays.
            val delays = listOf(500L, 1_800L, 5_000L)
            // The inclusive range gives four attempts for three delays. With 500, 1 800 and 5 000
            // ms, that waits up to 7.3 s in total.
            for (attempt in 0..delays.size) {
                val ready = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(snapshot) || ready.workspace.id != workspaceId || ready.assistantTurn?.id != turnId) return@launch
                try {
                    val plan = client.planForTurn(workspaceId, turnId)
                    val latest = _state.value as? AppState.Ready ?: return@launch
                    if (!privateScope.isCurrent(snapshot) || latest.workspace.id != workspaceId || latest.assistantTurn?.id != turnId) return@launch
                    _state.value = latest.copy(plan = plan, planReadFailed = false)
                    if (plan.state in listOf("ready", "confirmed", "executing")) pollPlan(workspaceId, turnId)
                    return@launch
                } catch (caught: CancellationException) {
                    throw caught
                } catch (caught: Exception) {
                    val current = _state.value as? AppState.Ready ?: return@launch
                    if (!privateScope.isCurrent(snapshot) || current.workspace.id != workspaceId || current.assistantTurn?.id != turnId) return@launch
                    when {
                        // A 404 stops retrying without setting planReadFailed, so no retry is
                        // offered.
                        caught is ApiException && caught.status == 404 -> return@launch
                        caught is ApiException && caught.status == 401 -> {
                            fail(caught, snapshot)
                            return@launch
                        }
                        // Only this branch sets planReadFailed, which retryOrganizingPlanRead
                        // requires.
                        attempt == delays.size || !caught.isRetryableOrganizingRead() -> {
                            _state.value = current.copy(planReadFailed = true)
                            return@launch
                        }
                    }
                }
                delay(delays[attempt])
            }
        }
    }

}
