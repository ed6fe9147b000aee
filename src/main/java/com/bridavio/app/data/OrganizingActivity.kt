/*
 * Serializable record of one activity; only locationLabel may be left out when decoding, and it
 * then defaults to null.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OrganizingActivity(
    val id: String,
    val kind: String,
    val title: String,
    val status: String,
    val locationLabel: String? = null,
    val updatedAt: String,
)
