/*
 * Wraps a single User under a "user" key for kotlinx serialization.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UserEnvelope(val user: User)
