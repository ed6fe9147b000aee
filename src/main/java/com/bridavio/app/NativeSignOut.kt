package com.bridavio.app

import android.app.Activity

import com.bridavio.app.data.BoxApi

import io.logto.sdk.android.LogtoClient

// Logs out from the server and revokes tokens on a best-effort basis before ending the identity session.
internal suspend fun nativeSignOut(
    origin: String?,
    logto:LogtoClient?,
    redirect:String?,
    manager:NativeAuthManager,
    finished:() -> Unit,
    activity:Activity,
    revoke:(suspend () -> Unit)? = null
) {
    // Failure to build the API client, log out or revoke is swallowed, so the identity session
    // still ends.
    val api = origin?.let {
        runCatching { BoxApi(it, manager.sessionStore) }.getOrNull()
    }
    runCatching { api?.logout() }
    runCatching { revoke?.invoke() }
    // With no client or redirect, only local sign-out finishes.
    if (logto == null || redirect == null) {
        manager.finishSignOut(finished)
        return
    }
    logto.signOut(activity, redirect) {
        manager.finishSignOut(finished)
    }
}
