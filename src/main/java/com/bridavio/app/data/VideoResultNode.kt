/*
 * Serializable record of a node: id, depth, name, disposition and an optional matched entity ID
 * that defaults to null.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VideoResultNode(
    val id: String,
    val depth: Int,
    val name: String,
    val disposition: String,
    val matchedEntityId: String? = null
)
