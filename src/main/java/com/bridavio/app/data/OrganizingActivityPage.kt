/*
 * Serializable page of activities with an optional nextCursor that defaults to null when absent.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OrganizingActivityPage(
    val items: List<OrganizingActivity>,
    val nextCursor: String? = null,
)
