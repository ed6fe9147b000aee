/*
 * Sends the challenge nonce and extra scopes to NativeWechatClient and lets AccountBrowserCallback
 * run the browser step, so the tab's redirect resumes this suspended call.
 */
package com.bridavio.app

import android.app.Activity
import com.bridavio.app.data.NativeAccountChallenge
import com.bridavio.app.data.NativeOAuthConfig

/** Reauthenticates the account in a browser tab, using the device's primary locale. */
suspend fun browserAccountVerification(
    activity: Activity,
    oauth: NativeOAuthConfig,
    challenge: NativeAccountChallenge,
): NativeWechatTokens {
    // Sent as a BCP 47 tag, for example en-US.
    val language = activity.resources.configuration.locales[0].toLanguageTag()
    return NativeWechatClient(oauth).browserReauthenticate(
        language,
        challenge.nonce,
        challenge.additionalScopes,
    ) { url, parse -> AccountBrowserCallback.authorize(activity, url, parse) }
}
