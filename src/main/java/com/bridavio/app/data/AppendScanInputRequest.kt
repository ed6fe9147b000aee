/*
 * Serializable scan-input request: idempotency key, kind, optional text or media id.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * Text and mediaId default to null, so decoding accepts JSON that omits them.
 */
@Serializable
data class AppendScanInputRequest(
    val idempotencyKey: String,
    val kind: String,
    val text: String? = null,
    val mediaId: String? = null,
)
