package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bridavio.app.data.ApiException
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.PrivateRequestScope
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var api: BoxApi? = null
    private val _state = MutableStateFlow<AppState>(AppState.Loading)
    private val confirmationKeys = mutableMapOf<PlanReviewKey, String>()

    private val privateScope = PrivateRequestScope()

    fun confirmPlan() = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val plan = current.aiPlan ?: return@launch
        // Only a pending plan can be confirmed, and not while another request is running.
        if (plan.state != "pending_confirmation" || current.busy) return@launch
        val scope = privateScope.snapshot()
        val workspaceId = current.workspace.id
        val api = requireNotNull(this@AppViewModel.api)
        // The version is part of the key, so a new plan version gets a fresh idempotency key.
        val key = PlanReviewKey(workspaceId, plan.id, plan.version)
        // The same key is reused for retries of this plan version so the server can deduplicate them.
        val idempotencyKey = confirmationKeys.getOrPut(key) { UUID.randomUUID().toString() }
        _state.value = current.copy(busy = true, error = null)
        try {
            val result = api.confirmAndExecutePlan(workspaceId, plan, idempotencyKey)
            if (result.planId != plan.id) throw IOException("Invalid plan execution response")
            val updated = _state.value as? AppState.Ready ?: return@launch
            // The scope, workspace or plan may have changed while the request was in flight; a
            // stale result is dropped and does not overwrite newer state.
            if (!privateScope.isCurrent(scope) || updated.workspace.id != workspaceId || updated.aiPlan?.id != plan.id) return@launch
            // The key is dropped only once the outcome is known; after a failure it stays, so a
            // retry reuses it.
            confirmationKeys.remove(key)
            _state.value = updated.copy(aiPlan = plan.copy(state = result.state), busy = false)
            pollPlan(workspaceId, plan.sourceTurnId)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not reported as a confirmation failure.
            throw error
        } catch (error: Exception) {
            if (!privateScope.isCurrent(scope)) return@launch
            // The confirmation may have reached the server; re-read the plan to find out.
            val ambiguousFailure = error.isRetryableOrganizingRead() ||
                ((error as? ApiException)?.status in listOf(409, 410))
            if (!ambiguousFailure) return@launch fail(error, scope)
            try {
                val recovered = api.planForTurn(workspaceId, plan.sourceTurnId)
                val updated = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(scope) || updated.workspace.id != workspaceId || updated.aiPlan?.id != plan.id) return@launch
                // An unchanged plan (same state and version) means the confirmation did not take
                // effect, so the original error is reported.
                if (recovered.id != plan.id || (recovered.state == plan.state && recovered.version == plan.version)) return@launch fail(error, scope)
                confirmationKeys.remove(key)
                _state.value = updated.copy(aiPlan = recovered, busy = false)
                if (recovered.state in listOf("ready", "confirmed", "executing", "executed")) {
                    pollPlan(workspaceId, plan.sourceTurnId)
                }
            } catch (recoveryError: CancellationException) {
                throw recoveryError
            } catch (recoveryError: Exception) {
                // A 401 during recovery is reported in place of the original error.
                if (recoveryError is ApiException && recoveryError.status == 401) return@launch fail(recoveryError, scope)
                fail(error, scope)
            }
        }
    }

    fun rejectPlan() = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val plan = current.aiPlan ?: return@launch
        if (plan.state != "pending_confirmation" || current.busy) return@launch
        val scope = privateScope.snapshot()
        _state.value = current.copy(busy = true)
        runCatching {
            api!!.rejectPlan(current.workspace.id, plan)
        }.onSuccess {
            val updated = _state.value as? AppState.Ready ?: return@launch
            if (!privateScope.isCurrent(scope) || updated.workspace.id != current.workspace.id || updated.aiPlan?.id != plan.id) return@launch
            _state.value = updated.copy(aiPlan = it, busy = false)
        }.onFailure { fail(it, scope) }
    }

}
