/*
 * Manages the sign-in methods (phone, email, WeChat) of one signed-in account against one server
 * origin. It loads the current methods, re-verifies the user, then binds a contact, binds WeChat
 * or unbinds WeChat. open installs the account and refreshes it. Every public action runs through
 * start, which allows one coroutine at a time, limits it to 480 seconds and turns failures into a
 * state message. User input is requested with awaitAnswer, which publishes a prompt and suspends
 * until answer or close. The top-level functions normalize phone and email input and retry sending
 * a binding code after known SMS failures.
 */
package com.bridavio.app

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bridavio.app.data.ApiException
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.ContactBindingChallenge
import com.bridavio.app.data.ContactBindingProof
import com.bridavio.app.data.ContactCode
import com.bridavio.app.data.KeystoreSessionStore
import com.bridavio.app.data.NativeAccountProof
import com.bridavio.app.data.User
import com.bridavio.app.data.WechatBindingProof
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class AccountMethodsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Not a data class, so == and === both compare identity; running operations use this to detect
     * that close or open replaced the account while they ran.
     */
    private class Account(val api: BoxApi, val id: String)

    private val app = application
    private val sessions = KeystoreSessionStore(app)
    private val _state = MutableStateFlow(AccountMethodsState())
    val state: StateFlow<AccountMethodsState> = _state.asStateFlow()
    private var account: Account? = null
    private var operation: Job? = null
    /**
     * Deferred of the prompt now shown; answer completes it, and close cancels it so the suspended
     * await ends.
     */
    private var input: CompletableDeferred<String?>? = null
    /**
     * True only while phone verification is in the browser; it lets dismiss close the screen even
     * though an operation is busy.
     */
    private var awaitingBrowser = false

    fun open(origin: String, user: User) {
        // Re-opening the same user id on the same origin keeps the running operation and the
        // current state instead of resetting them.
        if (account?.id == user.id && account?.api?.origin == BoxApi.requireOrigin(origin)) return
        close()
        account = Account(BoxApi(origin, sessions), user.id)
        _state.value = AccountMethodsState(phone = user.phone, email = user.email)
        refresh()
    }
    /**
     * account is cleared before the operation is cancelled, so the coroutine's catch and finally
     * blocks see that the account changed and leave the fresh empty state alone.
     */
    fun close() { account = null; operation?.cancel(); operation = null; input?.cancel(); input = null; awaitingBrowser = false; _state.value = AccountMethodsState() }
    /**
     * Returns false, and keeps everything running, while an operation is busy without waiting for
     * a prompt answer or the browser; otherwise it closes and returns true.
     */
    fun dismiss(): Boolean { if (_state.value.busy && input == null && !awaitingBrowser) return false; close(); return true }
    /**
     * A null value means the user cancelled and makes awaitAnswer throw InputCancelled; an answer
     * with no prompt pending is ignored.
     */
    fun answer(value: String?) { input?.complete(value) }

    /**
     * Runs with the loading flag instead of busy, so the screen can tell a background reload from
     * a user action.
     */
    fun refresh() = start(loading = true) { account ->
        val user = requireCurrentUser(account)
        val config = account.api.publicConfig()
        val wechatAvailable = config.wechatAccountManagementEnabled &&
            config.wechatNativeLoginEnabled
        // WeChat status is fetched only when both config flags are on. A 409 with the
        // reauthentication code leaves the status null (unknown) instead of failing the refresh.
        val status = if (!wechatAvailable) null else try {
            account.api.wechatAccountStatus()
        } catch (error: ApiException) {
            if (error.status != 409 || error.code != "wechat_status_reauthentication_required") {
                throw error
            }
            null
        }
        // Results are written only if the account was not replaced while the requests ran.
        if (this.account == account) {
            _state.value = _state.value.copy(
                phone = user.phone,
                email = user.email,
                wechatBound = status,
                wechatAvailable = wechatAvailable,
            )
        }
    }
    fun verifyMethods(activity: Activity) = start {
        // Runs the full re-verification with no follow-up work, so the only effect is publishing
        // the freshly verified methods.
        withVerifiedAccount(activity, it) { _, _, _ -> }
    }
    fun bind(activity: Activity, method: AccountMethod) = start {
        withVerifiedAccount(activity, it) { identity, token, profile ->
            if (method == AccountMethod.Wechat) bindWechat(it, identity, token, profile)
            else bindContact(it, identity, token, profile, method)
        }
    }
    fun unbindWechat(activity: Activity) = start {
        // Confirmation comes before any verification; a cancelled answer ends the operation with
        // no message.
        awaitAnswer(AccountMethodsPrompt.ConfirmWechatUnbind)
        withVerifiedAccount(activity, it) { _, _, methods ->
            // Removing WeChat is only allowed when a phone number remains as a sign-in method
            require(methods.wechatBound && !methods.phone.isNullOrEmpty()) { message(R.string.account_methods_need_phone) }
            // Sends the unbind SMS code to the phone that will remain.
            wechatBinding(it, true, methods.phone)
        }
    }
    /**
     * Fails with IllegalArgumentException when the account was replaced meanwhile or the server
     * reports a different user id.
     */
    private suspend fun requireCurrentUser(account: Account): User {
        val user = account.api.me()
        require(this.account === account && user.id == account.id)
        return user
    }
    /**
     * Checks the user, picks a verification method, proves identity with a fresh login challenge,
     * completes verification on the server, then runs work with the identity client, the profile
     * token and the re-read methods. The tokens are revoked in every case.
     */
    private suspend fun withVerifiedAccount(
        activity: Activity,
        account: Account,
        work: suspend (NativeWechatClient, String, VerifiedAccountMethods) -> Unit,
    ) {
        val user = requireCurrentUser(account)
        val config = validateNativeOAuth(account.api.publicConfig(), account.api.origin)
        val language = activity.resources.configuration.locales[0].toLanguageTag()
        val identity = NativeWechatClient(config)
        // Order is WeChat, Email, Phone. WeChat counts only when the SDK is installed, the binding
        // is not known to be false (null passes) and a connector id exists.
        val candidates = buildList {
            if (
                WechatOpenSdk.isInstalled(app) &&
                state.value.wechatBound != false &&
                identity.connectorId() != null
            ) add(AccountMethod.Wechat)
            if (!user.email.isNullOrBlank()) add(AccountMethod.Email)
            if (!user.phone.isNullOrBlank()) add(AccountMethod.Phone)
        }
        require(candidates.isNotEmpty()) { message(R.string.account_methods_need_sign_in_method) }
        // With one candidate no prompt appears. Otherwise the answer must equal an enum name
        // exactly, or single throws NoSuchElementException.
        val method = if (candidates.size == 1) candidates.single()
        else awaitAnswer(AccountMethodsPrompt.ChooseIdentity(candidates)).let { choice ->
            candidates.single { it.name == choice }
        }
        val challenge = account.api.startAccountVerification()
        // The challenge must ask for a fresh login (prompt "login", maxAge 0), carry a valid nonce
        // and request only the "identities" scope; anything else is refused.
        require(
            challenge.prompt == "login" &&
                challenge.maxAge == 0 &&
                validProtocolValue(challenge.nonce) &&
                challenge.additionalScopes == listOf("identities")
        ) { message(R.string.account_methods_unavailable) }
        // Phone is verified in the browser; WeChat and Email go through the native client.
        val tokens = when (method) {
            AccountMethod.Phone -> {
                awaitingBrowser = true
                notify(R.string.account_methods_browser_verification)
                try {
                    browserAccountVerification(activity, config, challenge)
                } finally {
                    awaitingBrowser = false
                    // Clears the browser notice on success, failure or cancellation, but only for
                    // the still-current account.
                    if (this.account == account) _state.value = _state.value.copy(message = null)
                }
            }
            AccountMethod.Wechat, AccountMethod.Email -> identity.reauthenticate(
                language,
                challenge.nonce,
                challenge.additionalScopes,
                { awaitAnswer(AccountMethodsPrompt.ConfirmIdentityConsent) == "confirm" },
                ::authorizeWechat,
                if (method == AccountMethod.Email) "email" to requireNotNull(user.email) else null,
                { enterCode(user.email, fixed = true) },
            )
        }
        try {
            account.api.completeAccountVerification(
                NativeAccountProof(challenge.nonce, tokens.resourceToken, tokens.profileToken, requireNotNull(tokens.idToken))
            )
            // Methods are re-read with the profile token after verification, so work acts on
            // server data rather than on the cached state.
            val refreshed = identity.accountMethods(tokens.profileToken)
            publishProfile(refreshed)
            work(identity, tokens.profileToken, refreshed)
        } finally {
            // Token cleanup must also run when the operation is cancelled.
            withContext(NonCancellable) {
                // NonCancellable lets revocation run after cancellation, capped at 3 seconds, with
                // its errors ignored so they cannot hide the original outcome.
                withTimeoutOrNull(3_000) { runCatching { tokens.revoke() } }
            }
        }
    }
    /**
     * Unlike refresh, this does not check that the account is still current.
     */
    private fun publishProfile(profile: VerifiedAccountMethods) {
        _state.value = _state.value.copy(
            phone = profile.phone,
            email = profile.email,
            wechatBound = profile.wechatBound,
        )
    }

    private suspend fun bindContact(
        account: Account,
        identity: NativeWechatClient,
        token: String,
        profile: VerifiedAccountMethods,
        method: AccountMethod,
    ) {
        val key = method.name.lowercase(Locale.ROOT)
        // An account that already has this method is left unchanged without any message.
        if ((if (method == AccountMethod.Phone) profile.phone else profile.email) != null) return
        // awaitAnswer serves as the identifier prompt, so a cancelled prompt ends the whole
        // operation.
        val (address, started) = requestNewContactCode(method, ::awaitAnswer) { contact ->
            account.api.startContactBinding(key, contact)
        }
        // The server may bind at once and return the contact; it must then equal the normalized
        // address that was sent.
        val confirmed = if (method == AccountMethod.Phone) started.phone else started.email
        if (confirmed != null) {
            require(confirmed == address)
        } else {
            val verificationId = requireNotNull(started.verificationId)
            val code = enterCode(address, fixed = false)
            // The existing sign-in method has to confirm the change as well.
            val existing = when (started.currentMethods.singleOrNull()) {
                "email", "phone" -> {
                    val current = account.api.startCurrentContactVerification(key)
                    account.api.verifyCurrentContact(
                        key,
                        ContactCode(current.verificationId, enterCode(current.destination, true)),
                    )
                    current.verificationId
                }
                "social" -> {
                    // A social-only account proves itself through WeChat, so the binding and the
                    // SDK must both be present.
                    require(profile.wechatBound && WechatOpenSdk.isInstalled(app)) {
                        message(R.string.account_methods_need_wechat)
                    }
                    identity.accountWechatProof(token, ::authorizeWechat)
                }
                else -> throw IOException(message(R.string.account_methods_unavailable))
            }
            val binding = ContactBindingProof(
                address.takeIf { method == AccountMethod.Phone },
                address.takeIf { method == AccountMethod.Email },
                verificationId,
                code,
                existing,
            )
            val bound = account.api.completeContactBinding(key, binding)
            // Succeeds only when the server now reports the exact address that was verified.
            require((if (method == AccountMethod.Phone) bound.phone else bound.email) == address)
        }
        _state.value = when (method) {
            AccountMethod.Phone -> _state.value.copy(phone = address)
            // bind sends WeChat to bindWechat, so this branch exists only to make the when
            // exhaustive.
            AccountMethod.Wechat -> throw IllegalStateException("Not a contact method")
            AccountMethod.Email -> _state.value.copy(email = address)
        }
        notify(R.string.account_methods_binding_complete)
    }

    private suspend fun bindWechat(
        account: Account,
        identity: NativeWechatClient,
        token: String,
        profile: VerifiedAccountMethods,
    ) {
        if (profile.wechatBound) return
        require(_state.value.wechatAvailable && WechatOpenSdk.isInstalled(app)) {
            message(R.string.account_methods_need_wechat)
        }
        // With a phone on the account, the SMS-confirmed binding flow is used and the email path
        // is skipped.
        profile.phone?.let { wechatBinding(account, false, it); return }
        val email = profile.email ?: throw IOException(message(R.string.account_methods_need_sign_in_method))
        val currentUser = requireCurrentUser(account)
        // The email path is taken only if the server still shows no phone; otherwise the cached
        // profile is stale.
        require(currentUser.phone.isNullOrBlank()) {
            message(R.string.account_methods_refresh_required)
        }
        // The email code proof and the WeChat proof are both gathered before the single call that
        // links them.
        val emailProof = identity.accountEmailProof(token, email) { enterCode(profile.email, true) }
        val wechatProof = identity.accountWechatProof(token, ::authorizeWechat)
        identity.addWechatToEmailAccount(token, emailProof, wechatProof)
        val refreshed = identity.accountMethods(token)
        // Success counts only when a re-read shows WeChat bound.
        require(refreshed.wechatBound) { message(R.string.account_methods_refresh_required) }
        publishProfile(refreshed)
        notify(R.string.account_methods_binding_complete)
    }
    /**
     * An SMS code to phone confirms both directions. Unbinding ends after the code check; binding
     * continues with WeChat authorization from the URL the server returns.
     */
    private suspend fun wechatBinding(account: Account, unbind: Boolean, phone: String) {
        val challenge = account.api.startWechatBinding(unbind)
        require(challenge.outcome == "phone_code_sent")
        val code = enterCode(phone, true)
        val proof = WechatBindingProof(challenge.transactionToken, challenge.nonce, code)
            val result = account.api.verifyWechatBindingPhone(proof)
        if (unbind) {
            require(result.outcome == "unbound")
            _state.value = _state.value.copy(wechatBound = false)
            notify(R.string.account_methods_unbinding_complete)
            return
        }
        require(result.outcome == "authorization_required")
        val authorization = parseWechatBindingAuthorization(requireNotNull(result.authorizationUrl))
        val api = account.api
        val wechatCode = authorizeWechat(authorization)
            // Keeps the transaction token and nonce but replaces the SMS code with the WeChat
            // authorization code.
            val bound = api.completeWechatBinding(proof.copyCode(wechatCode))
        require(bound.outcome == "bound")
        _state.value = _state.value.copy(wechatBound = true)
        notify(R.string.account_methods_binding_complete)
    }
    private fun WechatBindingProof.copyCode(code: String) =
        WechatBindingProof(transactionToken, nonce, code)
    private suspend fun authorizeWechat(authorization: WechatAuthorization): String {
        require(WechatOpenSdk.isInstalled(app)) { message(R.string.account_methods_need_wechat) }
        return WechatOpenSdk.authorize(app, authorization)
    }
    private suspend fun enterCode(destination: String?, fixed: Boolean): String {
        val code = awaitAnswer(AccountMethodsPrompt.EnterCode(destination, fixed)).trim()
        // After trimming, the code must be 4 to 8 ASCII digits: " 123456 " passes, "12a4" and
        // "123" fail.
        require(code.matches(Regex("[0-9]{4,8}"))) { message(R.string.account_methods_invalid_code) }
        return code
    }
    /**
     * Only one prompt is pending at a time. finally clears the prompt only if no newer prompt has
     * taken input over.
     */
    private suspend fun awaitAnswer(prompt: AccountMethodsPrompt): String {
        val pending = CompletableDeferred<String?>()
        input = pending
        _state.value = _state.value.copy(prompt = prompt)
        try { return pending.await() ?: throw InputCancelled() }
        finally { if (input === pending) { input = null; _state.value = _state.value.copy(prompt = null) } }
    }
    private fun start(loading: Boolean = false, block: suspend (Account) -> Unit) {
        val current = account ?: return
        // Calls are ignored while no account is open or another operation is still active.
        if (operation?.isActive == true) return
        _state.value = _state.value.copy(loading = loading, busy = !loading, message = null)
        operation = viewModelScope.launch {
            try {
                // The whole operation, including the time the user spends answering prompts, is
                // limited to 480 seconds.
                withTimeout(480_000L) { block(current) }
            } catch (_: InputCancelled) {
            } catch (_: WechatLoginCancelled) {
            } catch (_: TimeoutCancellationException) {
                if (account === current) notify(R.string.account_methods_timeout)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (account === current) _state.value = _state.value.copy(
                    message = when {
                        // Failed native reauthentication asks for the original method; a 404 is
                        // shown as unavailable. Other errors show their own message when they have
                        // one.
                        error is ApiException && error.code == "native_reauthentication_failed" ->
                            message(R.string.account_methods_original_required)
                        error is ApiException && error.status == 404 ->
                            message(R.string.account_methods_unavailable)
                        else -> error.message ?: message(R.string.account_methods_unavailable)
                    }
                )
            } finally {
                // The flags and prompt are reset on every exit, but only when the account is
                // unchanged.
                if (account === current) _state.value = _state.value.copy(
                    loading = false,
                    busy = false,
                    prompt = null,
                )
            }
        }
    }
    private fun notify(id: Int) { _state.value = _state.value.copy(message = message(id)) }
    private fun message(id: Int) = app.getString(id)
    /**
     * Extends IOException, but requestNewContactCode asks for input outside its try block, so a
     * cancellation there is not treated as an SMS failure.
     */
    private class InputCancelled : IOException()
}

/**
 * "+", a nonzero digit, then 7 to 14 more digits: 8 to 15 digits in all.
 */
private val internationalPhone = Regex("\\+[1-9][0-9]{7,14}")
/**
 * Eleven digits starting with 1; normalizedContact prefixes these with +86.
 */
private val domesticPhone = Regex("1[0-9]{10}")
private val emailAddress = Regex("[^\\s@]+@[^\\s@]+")

fun AccountMethod.normalizedContact(raw: String): String? {
    val trimmed = raw.trim()
    return when (this) {
        AccountMethod.Phone -> {
            val compact = trimmed.filterNot { it.isWhitespace() || it in "()-" }
            // Example: "(130) 1234-5678" compacts to "13012345678", matches the domestic form and
            // becomes "+8613012345678". Invalid input returns null.
            val e164 = if (domesticPhone.matches(compact)) "+86$compact" else compact
            e164.takeIf { internationalPhone.matches(it) }
        }

        AccountMethod.Email -> {
            // The whole address, local part included, is lowercased. "A@B" becomes "a@b", length
            // 3, which is accepted.
            val normalized = trimmed.lowercase()
            normalized.takeIf { it.length in 3..254 && emailAddress.matches(it) }
        }

        AccountMethod.Wechat -> error("Not a contact method")
    }
}

/**
 * Prompts until a code is sent and returns the normalized contact with the challenge. Input that
 * does not normalize makes requireNotNull throw, ending the loop.
 */
suspend fun requestNewContactCode(
    method: AccountMethod,
    enterIdentifier: suspend (AccountMethodsPrompt.EnterIdentifier) -> String,
    sendCode: suspend (String) -> ContactBindingChallenge,
): Pair<String, ContactBindingChallenge> {
    var prompt = AccountMethodsPrompt.EnterIdentifier(method)
    while (true) {
        val raw = enterIdentifier(prompt)
        val contact = requireNotNull(method.normalizedContact(raw))
        try {
            return contact to sendCode(contact)
        } catch (exception: IOException) {
            // Email send failures always propagate; only phone failures may re-prompt.
            if (method != AccountMethod.Phone) {
                throw exception
            }
            // Known SMS failures re-prompt with an error message; anything else propagates.
            val error = if (exception is ApiException) {
                when (exception.code) {
                    "phone_binding_rate_limited" -> R.string.account_methods_sms_rate_limited
                    "phone_binding_number_unsupported" -> R.string.account_methods_sms_number_unsupported
                    "phone_binding_unavailable",
                    "phone_binding_sms_unavailable" -> R.string.account_methods_sms_unavailable

                    else -> throw exception
                }
            } else {
                // A failure that is not an ApiException gives no server code, so it is shown as an
                // unconfirmed SMS send.
                R.string.account_methods_sms_unconfirmed
            }
            // The next prompt keeps the raw text that was entered and shows the error beside it.
            prompt = AccountMethodsPrompt.EnterIdentifier(method, raw, error)
        }
    }
}
