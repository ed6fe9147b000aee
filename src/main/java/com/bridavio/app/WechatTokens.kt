/*
 * Signs in through the identity client, authorizing via WechatOpenSdk on manager.app and
 * requesting consent through the manager.
 */
package com.bridavio.app

internal suspend fun wechatTokens(
    identity: NativeWechatClient,
    language: String,
    manager: NativeAuthManager,
): NativeWechatTokens = identity.signIn(
    language,
    { authorization -> WechatOpenSdk.authorize(manager.app, authorization) },
    manager::requestWechatConsent,
)
