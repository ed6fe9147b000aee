package com.bridavio.app

suspend fun NativeWechatClient.reauthenticate(
    identifier: Pair<String, String>?,
    connector: String?,
    authorize: suspend (WechatAuthorization) -> String,
    enterCode: suspend () -> String,
): String {
    val contact = identifier
    return if (contact == null) verifyWechat(requireNotNull(connector), authorize) else verifyContact(contact.first, contact.second, enterCode)
}
