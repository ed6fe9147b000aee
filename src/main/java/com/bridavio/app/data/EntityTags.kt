/*
 * Serializable record holding the tag IDs attached to one entity, with a version number.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EntityTags(
    val id: String,
    val workspaceId: String,
    val contentSpaceId: String,
    val entityId: String,
    val tagIds: List<String>,
    val version: Long
)
