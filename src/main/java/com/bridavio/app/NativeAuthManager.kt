/*
 * Runs native Logto sign-in, WeChat sign-in, first-time registration and sign-out as one view
 * model, keyed to the stored server origin. Each sign-in claims an attempt from the exchange
 * coordinator. Every callback and coroutine checks isCurrent before touching state, so a sign-out
 * or a superseded attempt quietly drops late results. Tokens flow into exchangeBoxSession, which
 * either publishes the attempt or parks a PendingRegistration when the server answers 409
 * registration_required. signOut invalidates the coordinator, clears client, config and WeChat
 * state, and blocks new sign-ins until finishSignOut runs.
 */
package com.bridavio.app

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bridavio.app.data.ApiException
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.KeystoreSessionStore
import com.bridavio.app.data.MemorySessionStore
import com.bridavio.app.data.NativeOAuthConfig
import com.bridavio.app.data.PreferencesServerOriginStore
import com.bridavio.app.data.PublicConfig
import io.logto.sdk.android.LogtoClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NativeAuthManager(application: Application) : AndroidViewModel(application) {
    /**
     * Keeps the tokens and API needed to repeat the session exchange with terms accepted. A null
     * logto makes restartSignIn only return to the signed-out state instead of signing in again.
     */
    internal data class PendingRegistration(
        val attempt: NativeSessionAttempt,
        val api: BoxApi,
        val logto: LogtoClient?,
        val public: PublicConfig,
        val resourceToken: String,
        val profileToken: String
    )

    /**
     * Main.immediate keeps flag changes and callbacks on the main thread. SupervisorJob stops one
     * failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val serverOriginStore = PreferencesServerOriginStore(application, BuildConfig.BOX_AI_API_ORIGIN)
    internal val sessionStore = KeystoreSessionStore(application)
    internal val exchanges = NativeSessionExchangeCoordinator(sessionStore)
    internal val app: Application = application
    internal var client: LogtoClient? = null
    internal var config: PublicConfig? = null
    /**
     * Set only by exchangeBoxSession on a registration_required reply. Cleared on publish, fail,
     * signOut and onCleared.
     */
    private var pendingRegistration: PendingRegistration? = null
    /**
     * Rejects a second completeRegistration while one exchange is still running.
     */
    private var registrationExchangeInProgress = false
    /**
     * Set by signOut and cleared only by finishSignOut. While it is true, both sign-in entry
     * points fail at once.
     */
    @Volatile
    private var signOutInProgress = false
    /**
     * Non-null only while requestWechatConsent is suspended waiting for an answer.
     */
    private var wechatConsentDecision: CompletableDeferred<Boolean>? = null
    internal var wechatJob: Job? = null
    /**
     * A pending revocation action. discardWechatAuthorization launches it and nulls it first, so
     * it runs at most once.
     */
    internal var wechatRevocation: (suspend () -> Unit)? = null

    internal val _wechatInProgress = MutableStateFlow(false)
    val wechatInProgress: StateFlow<Boolean> = _wechatInProgress.asStateFlow()
    private val _wechatConsentRequired = MutableStateFlow(false)
    val wechatConsentRequired: StateFlow<Boolean> = _wechatConsentRequired.asStateFlow()

    /**
     * Probes with a throwaway BoxApi on an in-memory session store. Any failure other than
     * cancellation yields default SignInMethods(). Example: market "cn", flag on, SDK not
     * installed gives (true, false). The second value ignores market. Because && short-circuits,
     * connectorId is queried only when the flag is on and the SDK is installed.
     */
    internal suspend fun signInMethods(origin: String): SignInMethods = try {
        val api = BoxApi(origin, MemorySessionStore())
        val public = api.publicConfig()
        val wechatEnabled = public.market == "cn" && public.wechatNativeLoginEnabled
        val sdkInstalled = public.wechatNativeLoginEnabled && WechatOpenSdk.isInstalled(app) &&
            try {
                NativeWechatClient(validateNativeOAuth(public, api.origin)).connectorId() != null
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
        SignInMethods(wechatEnabled, sdkInstalled)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        SignInMethods()
    }

    /**
     * Checks run in order: sign-out pending, then origin set, then attempt free. Any earlier check
     * that fails calls failure without launching anything. Client, config and any previous WeChat
     * authorization are cleared before the flow starts. The job is kept so cancelWechatSignIn can
     * stop it.
     */
    fun signInWithWechat(language: String, success: () -> Unit, failure: (Throwable) -> Unit) {
        if (signOutInProgress) {
            failure(IllegalStateException("Sign out is still finishing."))
            return
        }
        val origin = serverOriginStore.load() ?: return failure(IllegalStateException("Choose a Box AI server first."))
        val attempt = exchanges.begin(origin) ?: return failure(IllegalStateException("Sign in is already in progress."))
        client = null
        config = null
        discardWechatAuthorization()
        _wechatInProgress.value = true
        wechatJob = scope.launch {
            wechatSignInFlow(attempt, success, failure, language)
        }
    }

    fun cancelWechatSignIn() {
        wechatJob?.cancel()
    }

    /**
     * Does nothing when no prompt is pending. A deferred completes once, so later answers are
     * ignored.
     */
    fun answerWechatConsent(approved: Boolean) {
        wechatConsentDecision?.complete(approved)
    }

    /**
     * Suspends the WeChat flow until answerWechatConsent runs. The finally block hides the prompt
     * and drops the deferred even when the flow is cancelled.
     */
    internal suspend fun requestWechatConsent(): Boolean {
        val decision = CompletableDeferred<Boolean>()
        wechatConsentDecision = decision
        _wechatConsentRequired.value = true
        return try {
            decision.await()
        } finally {
            wechatConsentDecision = null
            _wechatConsentRequired.value = false
        }
    }

    /**
     * Builds the API on the attempt's staged session store. If construction throws, the attempt is
     * released so a later sign-in can begin.
     */
    fun signIn(activity: Activity, success: () -> Unit, failure: (Throwable) -> Unit) {
        if (signOutInProgress) {
            failure(IllegalStateException("Sign out is still finishing."))
            return
        }
        val origin = serverOriginStore.load() ?: return failure(IllegalStateException("Choose a Box AI server first."))
        val attempt = exchanges.begin(origin) ?: return failure(IllegalStateException("Sign in is already in progress."))
        discardWechatAuthorization()
        val api = try {
            BoxApi(attempt.origin, attempt.stagedSessions)
        } catch (throwable: Throwable) {
            exchanges.release(attempt)
            return failure(throwable)
        }
        scope.launch {
            signInFlow(api, attempt, failure, activity, success)
        }
    }

    /**
     * Requests the resource-scoped token first, then the default profile token, one inside the
     * other's callback. isCurrent is checked again in each callback because they can arrive after
     * signOut invalidated the attempt. A null token without an error is turned into an
     * IllegalStateException.
     */
    internal fun exchangeTokens(
        attempt: NativeSessionAttempt,
        api: BoxApi,
        logto: LogtoClient,
        nativeOAuth: NativeOAuthConfig,
        public: PublicConfig,
        success: () -> Unit,
        error: (Throwable) -> Unit
    ) {
        if (!exchanges.isCurrent(attempt)) return
        logto.getAccessToken(nativeOAuth.resource) { resourceError, resource ->
            if (!exchanges.isCurrent(attempt)) return@getAccessToken
            if (resourceError != null || resource == null) {
                fail(attempt, resourceError ?: IllegalStateException("No resource token was returned."), error)
                return@getAccessToken
            }
            logto.getAccessToken { profileError, profile ->
                if (!exchanges.isCurrent(attempt)) return@getAccessToken
                if (profileError != null || profile == null) {
                    fail(attempt, profileError ?: IllegalStateException("No profile token was returned."), error)
                    return@getAccessToken
                }
                val pending = PendingRegistration(
                    attempt = attempt,
                    api = api,
                    logto = logto,
                    public = public,
                    resourceToken = resource.token,
                    profileToken = profile.token
                )
                scope.launch {
                    exchangeBoxSession(pending, success, error)
                }
            }
        }
    }

    /**
     * On success the attempt is published. On failure it is either parked for registration or
     * failed.
     */
    internal suspend fun exchangeBoxSession(
        pending: PendingRegistration,
        success: () -> Unit,
        error: (Throwable) -> Unit
    ) {
        if (!exchanges.isCurrent(pending.attempt)) return
        try {
            pending.api.exchangeNativeSession(pending.resourceToken, pending.profileToken)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            if (!exchanges.isCurrent(pending.attempt)) return
            val apiError = throwable as? ApiException
            // Only a 409 with code registration_required parks the exchange. The attempt is not
            // released, so completeRegistration can reuse it. The caller receives
            // NativeRegistrationRequired carrying the terms and privacy versions to show.
            if (apiError?.status == 409 && apiError.code == "registration_required") {
                pendingRegistration = pending
                error(
                    NativeRegistrationRequired(
                        termsVersion = pending.public.termsVersion,
                        privacyVersion = pending.public.privacyVersion
                    )
                )
            } else {
                fail(pending.attempt, throwable, error)
            }
            return
        }
        // If publish returns false, neither success nor error is called.
        if (exchanges.publish(pending.attempt)) {
            pendingRegistration = null
            success()
        }
    }

    /**
     * Repeats the parked exchange with the terms and privacy versions as registerTerms. Client and
     * config are set only after publish succeeds.
     */
    fun completeRegistration(success: () -> Unit, failure: (Throwable) -> Unit) {
        if (registrationExchangeInProgress) {
            failure(IllegalStateException("Registration is already in progress."))
            return
        }
        val pending = pendingRegistration ?: return failure(IllegalStateException("Sign in again to register."))
        if (!exchanges.isCurrent(pending.attempt)) {
            failure(IllegalStateException("Sign in again to register."))
            return
        }
        registrationExchangeInProgress = true
        scope.launch {
            // Re-checked inside the coroutine because a sign-out may have run between the launch
            // and the start of the coroutine.
            if (!exchanges.isCurrent(pending.attempt)) {
                registrationExchangeInProgress = false
                return@launch
            }
            val result = runCatching {
                pending.api.exchangeNativeSession(
                    resourceAccessToken = pending.resourceToken,
                    profileAccessToken = pending.profileToken,
                    registerTerms = pending.public.termsVersion to pending.public.privacyVersion
                )
            }
            if (result.isSuccess) {
                if (exchanges.publish(pending.attempt)) {
                    registrationExchangeInProgress = false
                    pendingRegistration = null
                    client = pending.logto
                    config = pending.public
                    success()
                }
                return@launch
            }
            if (!exchanges.isCurrent(pending.attempt)) return@launch
            registrationExchangeInProgress = false
            // pendingRegistration is kept on failure, so the user can retry. The message falls
            // back to "Registration failed" when the error has none.
            failure(
                NativeRegistrationRequired(
                    termsVersion = pending.public.termsVersion,
                    privacyVersion = pending.public.privacyVersion,
                    message = result.exceptionOrNull()?.message ?: "Registration failed"
                )
            )
        }
    }

    fun restartSignIn(
        activity: Activity,
        signedOut: () -> Unit,
        success: () -> Unit,
        failure: (Throwable) -> Unit
    ) {
        // A pending registration without a Logto client only returns to the signed-out state.
        val preserveOrigin = pendingRegistration?.let { it.logto == null } == true
        // preserveOrigin is read before signOut, because signOut clears pendingRegistration.
        signOut(activity) {
            if (preserveOrigin) signedOut() else signIn(activity, success, failure)
        }
    }

    /**
     * A second call while signing out returns without ever calling finished. The old client,
     * logout redirect and revocation are captured before they are cleared, so signOutFlow can
     * still use them.
     */
    fun signOut(activity: Activity, finished: () -> Unit) {
        if (signOutInProgress) return
        signOutInProgress = true
        // Invalidating first makes every in-flight callback see its attempt as stale.
        exchanges.invalidate()
        cancelWechatSignIn()
        pendingRegistration = null
        registrationExchangeInProgress = false
        val oldClient = client
        val redirect = config?.nativeOauth?.postLogoutRedirectUri
        val revocation = wechatRevocation
        client = null
        config = null
        wechatRevocation = null
        val origin = serverOriginStore.load()
        scope.launch {
            signOutFlow(origin, redirect, oldClient, activity, revocation, finished)
        }
    }

    /**
     * Ignored for stale attempts. Otherwise it releases the attempt, resets all sign-in state and
     * discards any WeChat authorization before reporting the error.
     */
    private fun fail(attempt: NativeSessionAttempt, throwable: Throwable, error: (Throwable) -> Unit) {
        if (!exchanges.isCurrent(attempt)) return
        exchanges.release(attempt)
        pendingRegistration = null
        registrationExchangeInProgress = false
        client = null
        config = null
        discardWechatAuthorization()
        error(throwable)
    }

    /**
     * Clears the field before launching, so concurrent callers cannot run the same revocation
     * twice.
     */
    internal fun discardWechatAuthorization() {
        val revocation = wechatRevocation ?: return
        wechatRevocation = null
        scope.launch { revokeWechatAuthorization(revocation) }
    }

    // The bodies of these steps stand in their own files (SignIn.kt, WechatSignInTask.kt,
    // NativeSignOut.kt, DiscardWechatAuthorization.kt); SignIn.kt and WechatSignInTask.kt fail attempts through failAttempt.
    private suspend fun signInFlow(api: BoxApi, attempt: NativeSessionAttempt, failure: (Throwable) -> Unit, activity: Activity, success: () -> Unit) =
        signIn(api, this, attempt, failure, activity, success)

    private suspend fun wechatSignInFlow(attempt: NativeSessionAttempt, success: () -> Unit, failure: (Throwable) -> Unit, language: String) =
        WechatSignInTask(attempt, this, success, failure, language).run()

    private suspend fun signOutFlow(origin: String?, redirect: String?, logto: LogtoClient?, activity: Activity, revoke: (suspend () -> Unit)?, finished: () -> Unit) =
        nativeSignOut(origin, logto, redirect, this, finished, activity, revoke)

    /**
     * Passes the captured action to the discardWechatAuthorization overload that takes a suspend
     * function.
     */
    private suspend fun revokeWechatAuthorization(revoke: suspend () -> Unit) = discardWechatAuthorization(revoke)

    /**
     * Lets the flows defined outside this class reach the private fail path with its isCurrent
     * guard.
     */
    internal fun failAttempt(attempt: NativeSessionAttempt, throwable: Throwable, error: (Throwable) -> Unit) = fail(attempt, throwable, error)

    /**
     * The only place that clears signOutInProgress, so sign-in stays blocked until the sign-out
     * flow calls this.
     */
    internal fun finishSignOut(finished: () -> Unit) {
        signOutInProgress = false
        finished()
    }

    /**
     * Invalidates attempts before cancelling the scope. This stops in-flight Logto callbacks from
     * launching on a cancelled scope or acting on a cleared model.
     */
    override fun onCleared() {
        exchanges.invalidate()
        pendingRegistration = null
        registrationExchangeInProgress = false
        wechatRevocation = null
        scope.cancel()
    }

}
