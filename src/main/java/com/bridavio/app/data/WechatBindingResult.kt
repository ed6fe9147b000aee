/*
 * Carries a required outcome string plus an authorization URL that stays null unless supplied.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
class WechatBindingResult(
    val outcome: String,
    val authorizationUrl: String? = null,
)
