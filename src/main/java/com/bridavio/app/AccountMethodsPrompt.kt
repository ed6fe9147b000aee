/*
 * Models each prompt the account login-method flow can show, from choosing a method and entering
 * an identifier or code to confirming a WeChat unbind or identity consent.
 */
package com.bridavio.app

/** Prompts of the account login-method flows. */
sealed interface AccountMethodsPrompt {
    data class ChooseIdentity(val methods: List<AccountMethod>) : AccountMethodsPrompt
    class EnterIdentifier(
        val method: AccountMethod,
        val initialValue: String = "",
        val sendError: Int? = null,
    ) : AccountMethodsPrompt
    data class EnterCode(
        val destination: String?,
        val current: Boolean,
    ) : AccountMethodsPrompt
    data object ConfirmWechatUnbind : AccountMethodsPrompt
    data object ConfirmIdentityConsent : AccountMethodsPrompt
}
