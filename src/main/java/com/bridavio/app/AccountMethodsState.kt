/*
 * Immutable snapshot of account contact methods and status flags, changed only by copy since every
 * field is a val.
 */
package com.bridavio.app

/**
 * Nullable wechatBound keeps null as a third value apart from true and false.
 */
data class AccountMethodsState(
    val phone: String? = null,
    val email: String? = null,
    val wechatBound: Boolean? = null,
    val wechatAvailable: Boolean = false,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    val prompt: AccountMethodsPrompt? = null,
)
