/*
 * Serializable analysis with a state string; missing degradedCodes or tree fields decode as empty
 * lists.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VideoAnalysis(
    val state: String,
    val degradedCodes: List<String> = emptyList(),
    val tree: List<VideoResultNode> = emptyList(),
)
