/*
 * Holds one sign-in's tokens and a callback revoking its refresh token.
 */
package com.bridavio.app

class NativeWechatTokens(
    val resourceToken: String,
    val profileToken: String,
    val idToken: String?,
    val revoke: suspend () -> Unit,
)
