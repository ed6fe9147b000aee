/*
 * Holds an optional phone and email; either field decodes as null when missing.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
class ContactBindingResult(
    val phone: String? = null,
    val email: String? = null
)
