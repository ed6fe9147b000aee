/*
 * Holds one workspace notification as a kotlinx.serialization data class; its resource,
 * readability and read-time fields are optional and default to null.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, workspaceId, kind, messageKey and createdAt are present, because they
 * have no defaults.
 */
@Serializable
data class ProductNotification(
    val id: String,
    val workspaceId: String,
    val kind: String,
    val messageKey: String,
    val resourceKind: String? = null,
    val resourceId: String? = null,
    val resourceEntityKind: String? = null,
    val targetReadable: Boolean? = null,
    val readAt: String? = null,
    val createdAt: String,
)
