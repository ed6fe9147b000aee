/*
 * Receives redirects on the app's own scheme. Account callbacks go to the waiting browser flow
 * first, other Logto-shaped callbacks go to the SDK receiver, and every other URI is dropped.
 */
package com.bridavio.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.logto.sdk.android.auth.logto.LogtoRedirectReceiverActivity

/** Captures both BridaVio's account callback and the packaged Logto SDK callback. */
class AccountAuthRedirectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val data = intent.data ?: return
            if (intent.action != Intent.ACTION_VIEW || data.scheme != "com.bridavio.app") return
            // A callback taken by a pending transaction stops here, even when its parse fails;
            // only with nothing pending can it fall through to the SDK check.
            if (data.authority == "callback" && AccountBrowserCallback.receive(data.toString())) return

            // Because && binds tighter than ||, this matches a bare callback or logout URI with no
            // path, or the package-name authority with path /callback.
            val shouldForwardToLogtoSdk = data.authority in setOf("callback", "logout") && data.path.isNullOrEmpty() ||
                data.authority == packageName && data.path == "/callback"
            if (shouldForwardToLogtoSdk) {
                startActivity(
                    Intent(Intent.ACTION_VIEW, data)
                        .setClass(this, LogtoRedirectReceiverActivity::class.java)
                )
            }
        } finally {
            // Runs after every early return too, so this trampoline never stays on screen.
            finish()
        }
    }
}
