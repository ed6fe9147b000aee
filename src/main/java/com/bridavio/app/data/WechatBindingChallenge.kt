/*
 * Serializable outcome, transaction token and nonce; being no data class, equality compares
 * references.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
class WechatBindingChallenge(
    val outcome: String,
    val transactionToken: String,
    val nonce: String
)
