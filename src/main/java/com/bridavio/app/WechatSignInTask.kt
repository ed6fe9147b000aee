/*
 * Runs one native WeChat sign-in attempt: loads the server's public config, requires native login
 * to be enabled and WeChat installed, obtains WeChat tokens within a time limit, then hands them
 * to the manager's session exchange. Timeouts, user cancellation, unavailable registration and
 * other exceptions go to failAttempt, while coroutine cancellation releases the attempt and is
 * rethrown. The finally block clears the manager's in-progress flag and job reference on every
 * exit.
 */
package com.bridavio.app

import com.bridavio.app.data.BoxApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** Keeps one instance's WeChat sequencing together. */
internal class WechatSignInTask(
    private val attempt: NativeSessionAttempt,
    private val manager: NativeAuthManager,
    private val success: () -> Unit,
    private val failure: (Throwable) -> Unit,
    private val language: String,
) {
    suspend fun run() {
        try {
            val api = BoxApi(
                attempt.origin,
                attempt.stagedSessions,
            )
            val publicConfig = api.publicConfig()
            // Fail closed before opening the SDK when the native route is not ready.
            val wechatReady = publicConfig.wechatNativeLoginEnabled &&
                WechatOpenSdk.isInstalled(manager.app)
            require(wechatReady) { manager.app.getString(R.string.wechat_unavailable) }
            val oauthConfig = validateNativeOAuth(publicConfig, api.origin)
            val wechat = NativeWechatClient(oauthConfig)
            // 120_000 ms is two minutes; running past it throws TimeoutCancellationException,
            // which the first catch handles.
            val tokens = withTimeout(120_000L) {
                wechatTokens(wechat, language, manager)
            }
            if (!manager.exchanges.isCurrent(attempt)) {
                // A newer attempt took over; drop the authorization obtained here.
                runCatching { tokens.revoke() }
                return
            }
            // Set only after the currency check, so a superseded attempt never replaces the
            // current attempt's revocation callback.
            manager.wechatRevocation = tokens.revoke
            manager.exchangeBoxSession(
                NativeAuthManager.PendingRegistration(
                    attempt,
                    api,
                    null,
                    publicConfig,
                    tokens.resourceToken,
                    tokens.profileToken,
                ),
                success,
                failure,
            )
        } catch (_: TimeoutCancellationException) {
            // This catch must stay before the CancellationException one because a timeout is a
            // subclass of it; reversed, a timeout would be rethrown instead of reported.
            manager.failAttempt(
                attempt,
                IllegalStateException(manager.app.getString(R.string.wechat_sign_in_timeout)),
                failure,
            )
        } catch (cancellation: CancellationException) {
            // Only the current attempt releases the exchange and discards authorization, so a
            // cancelled stale attempt leaves a newer one untouched.
            if (manager.exchanges.isCurrent(attempt)) {
                manager.exchanges.release(attempt)
                manager.discardWechatAuthorization()
            }
            // Rethrowing keeps the coroutine cancelled instead of swallowing it.
            throw cancellation
        } catch (_: WechatLoginCancelled) {
            manager.failAttempt(
                attempt,
                IllegalStateException(manager.app.getString(R.string.wechat_sign_in_cancelled)),
                failure,
            )
        } catch (_: WechatRegistrationUnavailable) {
            manager.failAttempt(
                attempt,
                IllegalStateException(manager.app.getString(R.string.wechat_registration_unavailable)),
                failure,
            )
        } catch (exception: Exception) {
            manager.failAttempt(attempt, exception, failure)
        } finally {
            manager._wechatInProgress.value = false
            manager.wechatJob = null
        }
    }
}
