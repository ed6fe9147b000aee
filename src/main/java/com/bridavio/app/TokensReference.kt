package com.bridavio.app

private class TokensReference(val receiver: AccountMethodsViewModel) {
    /**
     * Same call as CurrentVerificationIdReference and WechatProofReference: returns
     * authorizeWechat's string.
     */
    suspend inline operator fun invoke(authorization: WechatAuthorization): String = receiver.authorizeWechat(authorization)
}
