/*
 * Runs one browser authorization at a time for a suspending caller. authorize stores a pending
 * transaction under a lock and opens a Custom Tab, and receive later parses the redirect and
 * resumes that caller with the code. Only the transaction still stored can be released, so the
 * first of a parsed redirect, a cancellation or a launch failure to call release wins, and any
 * later one is ignored.
 */
package com.bridavio.app

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl

internal object AccountBrowserCallback {
    private val lock = Any()
    /**
     * The single in-flight transaction; null means nothing is waiting for a redirect.
     */
    private var pending: Pending? = null

    suspend fun authorize(
        activity: Activity,
        url: HttpUrl,
        parse: (String) -> String,
    ): String = withContext(Dispatchers.Main.immediate) {
        suspendCancellableCoroutine { continuation ->
            val transaction = Pending(parse, continuation)
            val registered = synchronized(lock) {
                // A second concurrent call fails at once and leaves the first caller's transaction
                // in place.
                if (pending != null) {
                    false
                } else {
                    pending = transaction
                    true
                }
            }
            if (!registered) {
                continuation.resumeWithException(IOException("Account verification is already in progress."))
                return@suspendCancellableCoroutine
            }
            continuation.invokeOnCancellation { release(transaction) }

            try {
                // Skips the launch if the caller was cancelled after registering, since
                // cancellation has already cleared the slot.
                if (continuation.isActive) {
                    CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url.toString()))
                }
            } catch (e: Exception) {
                // Resumes with an error only if this transaction still held the slot, so a caller
                // that has already been resumed or cancelled is never resumed again.
                if (release(transaction)) {
                    continuation.resumeWithException(
                        IOException(activity.getString(R.string.account_methods_browser_unavailable)),
                    )
                }
            }
        }
    }

    fun receive(value: String): Boolean {
        val active = synchronized(lock) { pending } ?: return false
        // A redirect that fails to parse is consumed but leaves the caller waiting for a later
        // callback.
        val code = runCatching { active.parse(value) }.getOrNull() ?: return true
        if (release(active)) active.continuation.resume(code)
        return true
    }

    private fun release(transaction: Pending): Boolean = synchronized(lock) {
        if (pending !== transaction) return false
        pending = null
        true
    }

    private class Pending(
        val parse: (String) -> String,
        val continuation: CancellableContinuation<String>,
    )
}
