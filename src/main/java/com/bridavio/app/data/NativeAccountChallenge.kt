/*
 * Serializable holder for a nonce, prompt, maximum age and extra scopes.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
class NativeAccountChallenge(
    val nonce: String,
    val prompt: String,
    val maxAge: Int,
    val additionalScopes: List<String>,
)
