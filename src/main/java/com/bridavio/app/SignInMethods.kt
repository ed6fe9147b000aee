/*
 * Holds two sign-in flags, each false unless given.
 */
package com.bridavio.app

data class SignInMethods(
    val preferWechat: Boolean = false,
    val wechatAvailable: Boolean = false,
)
