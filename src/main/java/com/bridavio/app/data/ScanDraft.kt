/*
 * Serializable data record for a scan draft in a workspace: status, progress, optional error and
 * video analysis, string timestamps, and scan record ids.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input that lacks the defaulted fields, and ScanProgress, ScanError and
 * VideoAnalysis must be serializable too.
 */
@Serializable
data class ScanDraft(
    val id: String,
    val workspaceId: String,
    val selectedLocationId: String? = null,
    val status: String,
    val progress: ScanProgress,
    val error: ScanError? = null,
    val createdAt: String,
    val updatedAt: String,
    val resultingScanRecordIds: List<String> = emptyList(),
    val videoAnalysis: VideoAnalysis? = null
)
