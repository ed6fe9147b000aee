/*
 * Models one uploaded media record, mapping snake_case JSON keys to properties; expiresAt may be
 * missing from the input and then defaults to null.
 */
package com.bridavio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaUpload(
    val id: String,
    @SerialName("content_type")
    val contentType: String,
    @SerialName("size_bytes")
    val sizeBytes: Long,
    @SerialName("retention_class")
    val retentionClass: String,
    @SerialName("expires_at")
    val expiresAt: String? = null,
    @SerialName("read_path")
    val readPath: String,
)
