/*
 * Serializable eligibility flag for one action id, whose UndoReason is optional and defaults to
 * null.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UndoEligibility(
    val actionId: String,
    val eligible: Boolean,
    val reason: UndoReason? = null,
)
