package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bridavio.app.data.ApiException
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.KeystoreSessionStore
import com.bridavio.app.data.PreferencesServerOriginStore
import com.bridavio.app.data.PrivateRequestScope
import com.bridavio.app.data.User
import com.bridavio.app.data.WorkspaceInvitation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var assistantPoll: Job? = null
    private var assistantSubmission: AssistantSubmission? = null
    private var inventoryGeneration: Int = 0
    private var planPoll: Job? = null
    private var scanPoll: Job? = null
    private var scanRetry: Pair<String, String>? = null
    private var searchJob: Job? = null
    private var targetsJob: Job? = null
    private val sessionStore = KeystoreSessionStore(application)
    private val serverOriginStore = PreferencesServerOriginStore(application, "https://app.example")
    private var api: BoxApi? = serverOriginStore.load()?.let { BoxApi(it, sessionStore) }
    private val _state = MutableStateFlow<AppState>(AppState.Starting)
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val confirmationKeys = mutableMapOf<PlanReviewKey, String>()
    private val privateScope = PrivateRequestScope()

    init {
        val configuredApi = api
        when {
            configuredApi == null -> _state.value = AppState.ConfigurationRequired()
            !configuredApi.hasSession() -> _state.value = AppState.SignedOut(configuredApi.origin.toString().trimEnd(*charArrayOf()))
            else -> refreshSession()
        }
    }

    fun configureServer(address: String) = launch {
        resetPrivateWork()
        _state.value = AppState.Starting
        try {
            val origin = PreferencesServerOriginStore.normalizeHttpsOrigin(address)
            val candidate = BoxApi(origin, sessionStore)
            val configuration = candidate.publicConfig()
            if (configuration.nativeOauth == null) {
                throw IllegalArgumentException("This server has not enabled native Logto sign in")
            }
            serverOriginStore.save(origin)
            api = candidate
            _state.value = AppState.SignedOut(origin)
        } catch (error: Throwable) {
            api = null
            _state.value = AppState.ConfigurationRequired(userMessage(error))
        }
    }

    fun changeServer() {
        resetPrivateWork()
        api?.clearSession()
        api = null
        serverOriginStore.clear()
        _state.value = AppState.ConfigurationRequired()
    }

    fun authenticationFailed(error: Throwable) {
        _state.value = if (error is NativeRegistrationRequired) {
            AppState.RegistrationRequired(
                termsVersion = error.termsVersion,
                privacyVersion = error.privacyVersion,
                message = error.message?.takeUnless { it == "Registration requires legal consent" }
            )
        } else {
            AppState.SignedOut(requireNotNull(serverOriginStore.load()), userMessage(error))
        }
    }

    fun authenticationCompleted() {
        resetPrivateWork()
        refreshSession()
    }

    fun signedOut() {
        resetPrivateWork()
        api?.clearSession()
        _state.value = AppState.SignedOut(requireNotNull(serverOriginStore.load()))
    }

    fun refreshSession() = launch {
        val client = api ?: return@launch
        val scope = privateScope.snapshot()
        _state.value = AppState.Starting
        var user: User? = null
        try {
            val current = client.me()
            user = current
            val workspaces = client.workspaces().filter { it.state == "active" }
            if (!privateScope.isCurrent(scope)) return@launch
            val selected = workspaces.singleOrNull()
            if (selected != null) {
                selectWorkspaceInternal(current, workspaces, selected, scope)
            } else {
                val invitations = retainUnlessUnauthorized(emptyList()) { client.workspaceInvitations() }
                if (!privateScope.isCurrent(scope)) return@launch
                _state.value = AppState.WorkspaceChoice(current, workspaces, invitations = invitations)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!privateScope.isCurrent(scope)) return@launch
            val unauthorized = error is ApiException && error.status == 401
            // Only a 401 invalidates the stored session; other failures keep it for retry.
            if (unauthorized) client.clearSession()
            _state.value = workspaceStartupFailure(
                client.origin.toString().trimEnd(*charArrayOf()),
                user,
                unauthorized,
                userMessage(error)
            )
        }
    }

    fun createFirstWorkspace(name: String) = openNewWorkspace { it.createWorkspace(name) }

    fun acceptWorkspaceInvitation(invitation: WorkspaceInvitation) = openNewWorkspace { it.acceptWorkspaceInvitation(invitation) }

}
