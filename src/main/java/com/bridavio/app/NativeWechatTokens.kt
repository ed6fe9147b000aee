package com.bridavio.app

internal class NativeWechatTokens(
    val resourceToken: String,
    val profileToken: String,
    val idToken: String?,
    val revoke: suspend () -> Unit,
)
