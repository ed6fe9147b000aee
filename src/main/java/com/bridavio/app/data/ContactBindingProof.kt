/*
 * Carries a phone or email, which may be null or omitted when decoding, with a verification id, a
 * code and a current verification id.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
class ContactBindingProof(
    val phone: String? = null,
    val email: String? = null,
    val verificationId: String,
    val code: String,
    val currentVerificationId: String
)
