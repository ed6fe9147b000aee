/*
 * Holds account contact details, where phone and email may be null, plus a bound flag.
 */
package com.bridavio.app

data class VerifiedAccountMethods(
    val phone: String?,
    val email: String?,
    val wechatBound: Boolean,
)
