/*
 * Serializable custody record for an asset; both checkout fields have defaults, so decoded input
 * may omit them.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CustodyHistory(
    val assetId: String,
    val currentCheckout: CheckoutSummary? = null,
    val checkouts: List<CheckoutSummary> = emptyList(),
)
