/*
 * Serializable holder pairing a nonce with resource, profile and ID token strings.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
class NativeAccountProof(
    val nonce: String,
    val resourceAccessToken: String,
    val profileAccessToken: String,
    val idToken: String,
)
