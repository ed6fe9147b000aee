/*
 * Runs at most one WeChat authorization at a time. authorize suspends, claims the single pending
 * slot under a lock, and sends an auth request through the WeChat SDK. Replies must then be passed
 * to receive, which completes the pending attempt only when the state matches. It resumes with the
 * code or an exception. Cancellation and send failures free the slot through release, which
 * compares by identity, so a stale attempt never clears a newer one.
 */
package com.bridavio.app

import android.content.Context
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

object WechatOpenSdk {
    private val lock = Any()
    private var pending: Pending? = null

    /**
     * Reports true only if the package exists and is enabled; a missing package gives false.
     */
    fun isInstalled(context: Context): Boolean =
        try { context.packageManager.getApplicationInfo("com.tencent.mm", 0).enabled } catch (_: PackageManager.NameNotFoundException) { false }

    /**
     * Runs on the IO dispatcher; a call made while another attempt is pending fails at once with
     * an IOException rather than replacing it.
     */
    suspend fun authorize(context: Context, authorization: WechatAuthorization): String = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine { continuation ->
            val next = Pending(authorization, continuation)
            val accepted = synchronized(lock) {
                if (pending != null) {
                    false
                } else {
                    pending = next
                    true
                }
            }
            if (!accepted) {
                continuation.resumeWithException(IOException("WeChat sign in is already in progress."))
                return@suspendCancellableCoroutine
            }
            // Registered only after this attempt wins the slot, so cancelling frees it for later
            // calls.
            continuation.invokeOnCancellation { release(next) }
            try {
                val api = WXAPIFactory.createWXAPI(context.applicationContext, authorization.appId, true)
                try {
                    // Skips sending if cancelled meanwhile; the cancellation handler has already
                    // released the slot.
                    if (!continuation.isActive) return@suspendCancellableCoroutine
                    val request = SendAuth.Req().apply {
                        scope = "snsapi_userinfo"
                        state = authorization.state
                    }
                    // Any false step, including cancellation just before sending, becomes an
                    // exception handled below.
                    if (!(api.isWXAppInstalled && api.registerApp(authorization.appId) && continuation.isActive && api.sendReq(request))) {
                        throw IOException("Could not open WeChat.")
                    }
                } finally {
                    api.detach()
                }
            } catch (_: Exception) {
                // Resumes with failure only if this attempt still owns the slot, so a continuation
                // already taken by receive or cancellation is never resumed twice.
                if (release(next)) continuation.resumeWithException(IOException("Could not open WeChat."))
            }
        }
    }

    /**
     * Returns the pending attempt's app id, or null when nothing is pending.
     */
    fun pendingAppId(): String? = synchronized(lock) { pending?.authorization?.appId }

    fun receive(response: BaseResp) {
        if (response !is SendAuth.Resp) return
        // Only a response whose state matches the pending attempt completes it.
        val current = synchronized(lock) {
            val next = pending
            if (next == null || next.authorization.state != response.state) return
            // Clearing the slot under the lock lets exactly one response resume the continuation.
            pending = null
            next
        }
        val continuation = current.continuation
        when (response.errCode) {
            BaseResp.ErrCode.ERR_USER_CANCEL -> continuation.resumeWithException(WechatLoginCancelled())
            BaseResp.ErrCode.ERR_OK -> {
                // A code rejected by validProtocolValue is treated as missing.
                val code = response.code?.takeIf(::validProtocolValue)
                if (code == null) continuation.resumeWithException(IOException("WeChat returned no authorization code.")) else continuation.resume(code)
            }
            else -> continuation.resumeWithException(IOException("WeChat did not authorize sign in."))
        }
    }

    // Clears the pending attempt only if it is still the current one.
    private fun release(expected: Pending): Boolean = synchronized(lock) {
        if (pending !== expected) return@synchronized false
        pending = null
        true
    }

    private class Pending(val authorization: WechatAuthorization, val continuation: CancellableContinuation<String>)
}
