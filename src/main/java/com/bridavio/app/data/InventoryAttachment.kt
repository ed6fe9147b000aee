/*
 * Holds one attachment's metadata as a serializable value: owning entity, purpose, title,
 * ordering, file details, version and content URL.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InventoryAttachment(
    val id: String,
    val entityId: String,
    val purpose: String,
    val title: String,
    val displayOrder: Int,
    val originalFilename: String,
    val detectedMime: String,
    val byteSize: Long,
    val version: Long,
    val contentUrl: String,
)
