/*
 * Serializable request pairing a media id with its kind string.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AssistantMediaRequest(
    val mediaId: String,
    val kind: String,
)
