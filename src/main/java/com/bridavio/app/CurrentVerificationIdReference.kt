package com.bridavio.app

private class CurrentVerificationIdReference(val receiver: AccountMethodsViewModel) {
    /**
     * Same call as WechatProofReference and TokensReference: returns authorizeWechat's string.
     */
    suspend inline operator fun invoke(authorization: WechatAuthorization): String = receiver.authorizeWechat(authorization)
}
