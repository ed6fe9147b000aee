/*
 * Serializable pair of a verification ID and its destination; a plain class, so equality is by
 * reference.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
class CurrentContactChallenge(
    val verificationId: String,
    val destination: String,
)
