/*
 * Bundles a transaction token, nonce and code, all three required, into one serializable value.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
class WechatBindingProof(
    val transactionToken: String,
    val nonce: String,
    val code: String,
)
