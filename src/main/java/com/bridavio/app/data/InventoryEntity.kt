/*
 * Holds one serializable inventory record, tied to a workspace and content space and optionally
 * nested under another entry through parentId.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * When decoded, properties without defaults (id, workspaceId, contentSpaceId, name, kind, version,
 * archived) must be present, while any others may be missing and take their defaults, such as
 * quantity as the string "0".
 */
@Serializable
data class InventoryEntity(
    val id: String,
    val workspaceId: String,
    val contentSpaceId: String,
    val parentId: String? = null,
    val entityTypeId: String? = null,
    val appliedTemplateVersionId: String? = null,
    val name: String,
    val description: String = "",
    val notes: String = "",
    val sortOrder: Int = 0,
    val kind: String,
    val trackingMode: String = "none",
    val quantity: String = "0",
    val itemDetails: InventoryItemDetails? = null,
    val version: Long,
    val archived: Boolean,
    val pathContext: String? = null,
    val thumbnailAttachmentId: String? = null,
)
