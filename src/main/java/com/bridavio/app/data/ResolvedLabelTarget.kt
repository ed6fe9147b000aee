/*
 * Serializable label target: id, type, name and path are required, while quantity, condition and
 * thumbnailUrl default to null when absent.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ResolvedLabelTarget(
    val id: String,
    val type: String,
    val name: String,
    val path: String,
    val quantity: String? = null,
    val condition: String? = null,
    val thumbnailUrl: String? = null
)
