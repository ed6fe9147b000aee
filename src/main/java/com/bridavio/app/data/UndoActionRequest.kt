/*
 * Serializable request holding a single idempotency key string, encoded with
 * kotlinx.serialization.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UndoActionRequest(val idempotencyKey: String)
