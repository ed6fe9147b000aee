/*
 * Serializable payload that pairs an idempotency key with an expected Long version.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VersionRequest(val idempotencyKey: String, val expectedVersion: Long)
