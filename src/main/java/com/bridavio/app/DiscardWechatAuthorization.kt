/*
 * Runs revoke once and swallows any failure it throws, so the call never propagates an error.
 */
package com.bridavio.app

internal suspend fun discardWechatAuthorization(
    revoke: suspend () -> Unit,
) {
    runCatching { revoke() }
}
