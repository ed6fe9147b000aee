package com.bridavio.app

private class WechatProofReference(val receiver: AccountMethodsViewModel) {
    /**
     * Same call as CurrentVerificationIdReference and TokensReference: returns authorizeWechat's
     * string.
     */
    suspend inline operator fun invoke(authorization: WechatAuthorization): String = receiver.authorizeWechat(authorization)
}
