package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * Where the server wants the next chunk of an upload, and how large each chunk may be.
 */
@Serializable
data class UploadPosition(
    val offset: Long,
    val chunkSize: Int,
)
