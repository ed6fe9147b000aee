/*
 * Serializable payload holding one expectedVersion number, encoded through kotlinx.serialization.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmationRequest(
    val expectedVersion: Long
)
