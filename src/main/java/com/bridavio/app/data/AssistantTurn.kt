/*
 * Holds one assistant turn as a serializable record: the user message it answers, its job, state
 * and version, optional results such as a reply or scan draft id, and string timestamps.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input; any other field, such as jobId, must be
 * present or decoding fails.
 */
@Serializable
data class AssistantTurn(
    val id: String,
    val sessionId: String,
    val sourceUserMessageId: String,
    val state: String,
    val inputKind: String,
    val selectedLocationId: String? = null,
    val jobId: String,
    val resultingScanDraftId: String? = null,
    val errorCode: String? = null,
    val version: Long,
    val createdAt: String,
    val updatedAt: String,
    val startedAt: String? = null,
    val completedAt: String? = null,
    val hasUserText: Boolean,
    val userMessage: AssistantMessage,
    val assistantMessage: AssistantMessage? = null,
    val media: List<AssistantMediaRequest> = emptyList(),
)
