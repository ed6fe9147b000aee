/*
 * Fetches the public config, checks its native OAuth settings against the API origin, builds a
 * Logto client and starts interactive sign-in, then passes a successful result to the manager's
 * token exchange. Any failure along the way goes to manager.failAttempt with the same attempt and
 * callback. Before each step that commits state or acts on a result, the attempt is checked
 * against manager.exchanges, so a superseded attempt stops without calling either callback.
 */
package com.bridavio.app

import android.app.Activity
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.PublicConfig
import io.logto.sdk.android.LogtoClient
import io.logto.sdk.android.type.LogtoConfig
import io.logto.sdk.android.type.SignInOptions

internal suspend fun signIn(
    api: BoxApi,
    manager: NativeAuthManager,
    attempt: NativeSessionAttempt,
    failure: (Throwable) -> Unit,
    activity: Activity,
    success: () -> Unit,
) {
    runCatching { api.publicConfig() }
        .onFailure { manager.failAttempt(attempt, it, failure) }
        .onSuccess { config: PublicConfig ->
            if (!manager.exchanges.isCurrent(attempt)) return
            runCatching { validateNativeOAuth(config, api.origin) }
                .onFailure { manager.failAttempt(attempt, it, failure) }
                .onSuccess { oauth ->
                    val client = LogtoClient(
                        LogtoConfig(
                            oauth.endpoint,
                            oauth.clientId,
                            oauth.scopes,
                            listOf(oauth.resource),
                            false,
                        ),
                        manager.app,
                    )
                    // Checked again after the client is built so that a stale attempt never
                    // overwrites manager.client and manager.config.
                    if (!manager.exchanges.isCurrent(attempt)) return
                    manager.client = client
                    manager.config = config
                    client.signIn(
                        activity,
                        SignInOptions(
                            redirectUri = oauth.redirectUri,
                            extraParams = mapOf(
                                "ui_locales" to activity.resources.configuration.locales[0].toLanguageTag(),
                            ),
                        ),
                    ) { error ->
                        if (!manager.exchanges.isCurrent(attempt)) return@signIn
                        // A sign-in error fails the attempt; otherwise tokens are exchanged with
                        // the same client, OAuth settings and config.
                        if (error != null) manager.failAttempt(attempt, error, failure)
                        else manager.exchangeTokens(attempt, api, client, oauth, config, success, failure)
                    }
                }
        }
}
