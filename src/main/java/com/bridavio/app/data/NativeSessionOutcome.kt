package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * The session-exchange outcome.
 */
@Serializable
data class NativeSessionOutcome(
    val outcome: String,
)
