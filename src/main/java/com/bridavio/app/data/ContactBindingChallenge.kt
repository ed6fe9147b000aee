/*
 * Serializable challenge fields, each defaulted so absent keys decode as null or an empty list.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
class ContactBindingChallenge(
    val verificationId: String? = null,
    val currentMethods: List<String> = emptyList(),
    val phone: String? = null,
    val email: String? = null
)
