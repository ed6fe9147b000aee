/*
 * Serializable wrapper that nests one ScanDraft under its scan property when encoded.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable data class ScanEnvelope(val scan: ScanDraft)
