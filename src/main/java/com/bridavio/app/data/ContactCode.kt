/*
 * Pairs a verification id with a code; kotlinx serialization requires both fields when decoding.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
class ContactCode(
    val verificationId: String,
    val code: String
)
