/*
 * Serializable request body with a required key string and an optional location id that defaults
 * to null.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateScanRequest(
    val idempotencyKey: String,
    val selectedLocationId: String? = null,
)
