/*
 * Serializable wrapper holding a single string code, encoded and decoded through
 * kotlinx.serialization.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UndoReason(
    val code: String,
)
