/*
 * Models one serializable assistant session in a workspace, with its state, version, timestamps,
 * messages and an optional latest turn.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, properties with defaults may be absent, while id, workspaceId, state, version,
 * createdAt and updatedAt must be present.
 */
@Serializable
data class AssistantSession(
    val id: String,
    val workspaceId: String,
    val title: String? = null,
    val selectedLocationId: String? = null,
    val state: String,
    val version: Long,
    val createdAt: String,
    val updatedAt: String,
    val messages: List<AssistantMessage> = emptyList(),
    val latestTurn: AssistantTurn? = null,
)
