/*
 * Serializable checkout record linking a recipient to an asset version.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutSummary(
    val checkoutId: String,
    val recipientPersonId: String,
    val dueAt: String? = null,
    val condition: String,
    val acknowledgementStatus: String,
    val assetVersion: Long,
)
