package com.bridavio.app

private class VerifyMethodsAction {
    suspend inline operator fun invoke(client: NativeWechatClient, s: String, methods: VerifiedAccountMethods) {
    }
}
