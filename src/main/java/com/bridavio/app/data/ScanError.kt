/*
 * Serializable error record pairing a code string with a retryable flag.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable data class ScanError(val code: String, val retryable: Boolean)
