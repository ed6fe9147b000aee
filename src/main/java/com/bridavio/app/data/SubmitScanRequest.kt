package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SubmitScanRequest(val idempotencyKey: String)
