package com.bridavio.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.bridavio.app.data.AssistantMediaRequest
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.CreateAssistantTurnRequest
import com.bridavio.app.data.OrganizingLocation
import com.bridavio.app.data.PrivateRequestScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.CancellationException

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow<AppState>(AppState.ServerSetup)

    private var api: BoxApi? = null
    private val privateScope = PrivateRequestScope()
    private var scanPoll: Job? = null
    private var planPoll: Job? = null
    private var assistantPoll: Job? = null
    private var assistantSubmission: AssistantSubmission? = null
    private var scanRetry: Pair<String, String>? = null

    fun sendOrganizingRequest(
        submissionId: String,
        text: String,
        location: OrganizingLocation?,
        mediaUri: Uri?,
        mediaType: String?,
        clarificationId: String?,
    ): Job = launch {
        val ready = _state.value as? AppState.Ready ?: return@launch
        if (!ready.canOrganize || ready.organizingTargets == null || ready.busy) return@launch
        val trimmed = text.trim()
        // Only a failed turn that asked for clarification can be continued.
        val clarificationTurn = ready.assistantTurn?.takeIf {
            it.id == clarificationId &&
                it.state == "failed" &&
                it.errorCode == "assistant_needs_clarification"
        }
        // If only the location changed, an otherwise empty clarification may still be sent.
        val locationChanged = clarificationTurn != null && clarificationTurn.selectedLocationId != location?.id
        if (trimmed.isEmpty() && mediaUri == null && !locationChanged) return@launch
        if (location == null && !ready.organizingTargets.canSubmitWithoutLocation) return@launch
        val isVideo = mediaType?.startsWith("video/") == true
        // Videos are only accepted for a top-level location and never as a clarification.
        if (isVideo && (location == null || location.parentId != null || clarificationTurn != null)) return@launch

        // Results are applied only while privateScope.isCurrent(snapshot) still holds, so a
        // response that arrives after that scope moves on is dropped instead of overwriting newer
        // state.
        val snapshot = privateScope.snapshot()
        // Setting busy makes the guard above reject further sends until this one finishes or
        // fails.
        _state.value = ready.copy(uploadProgress = null, busy = true, organizingError = null)
        try {
            val api = requireNotNull(api)
            val workspaceId = ready.workspace.id
            val draft = AssistantDraft(workspaceId, trimmed, location?.id, mediaUri, mediaType, clarificationTurn?.id)
            // Resending the same draft reuses the pending submission and its uploaded media.
            val submission = assistantSubmission?.takeIf { it.draft == draft }
                ?: AssistantSubmission(draft).also {
                    // A different draft replaces the pending submission, so the old submission's
                    // staged copy is released first.
                    assistantSubmission?.releaseStagedFile()
                    assistantSubmission = it
                }

            val mediaId = submission.mediaId ?: if (mediaUri != null && mediaType != null) {
                val application = getApplication<Application>()
                // A staged file is reused only while it still exists on disk; otherwise the media
                // is copied again.
                val stagedMedia = submission.stagedMedia?.takeIf { it.file.isFile } ?: run {
                    var staged: StagedOrganizingMedia? = null
                    try {
                        withContext(Dispatchers.IO) {
                            staged = stageOrganizingMedia(application, mediaUri, mediaType)
                        }
                        // Returning here still runs the finally block, and since the submission
                        // never kept the staged file, that copy is deleted.
                        if (!privateScope.isCurrent(snapshot)) return@launch
                        // A fresh uploadId goes with each newly staged file; a resend that reuses
                        // the staged file keeps the same id.
                        submission.uploadId = UUID.randomUUID().toString()
                        submission.stagedMedia = checkNotNull(staged)
                        staged!!
                    } finally {
                        // Drop the staged copy unless the submission kept it.
                        if (submission.stagedMedia !== staged) {
                            staged?.file?.delete()
                        }
                    }
                }
                api.upload(
                    workspaceId,
                    stagedMedia.file,
                    stagedMedia.mediaType,
                    submission.uploadId,
                ) { sent: Long, total: Long ->
                    if (privateScope.isCurrent(snapshot)) {
                        (_state.value as? AppState.Ready)?.let {
                            // For example, 512 of 2048 bytes sent gives 0.25; an unknown or zero
                            // total shows no fraction.
                            _state.value = it.copy(uploadProgress = if (total > 0) sent.toFloat() / total else null)
                        }
                    }
                }.id
            } else {
                null
            }

            if (!privateScope.isCurrent(snapshot)) return@launch
            submission.mediaId = mediaId
            // Once mediaId is recorded, a resend skips the upload, so the staged copy is no longer
            // needed.
            submission.releaseStagedFile()
            (_state.value as? AppState.Ready)?.let {
                _state.value = it.copy(uploadProgress = null)
            }

            if (isVideo) {
                val scan = api.createScan(workspaceId, location?.id)
                if (trimmed.isNotEmpty()) {
                    api.addScanInput(workspaceId, scan.id, "text", trimmed)
                }
                api.addScanInput(workspaceId, scan.id, "video", mediaId = requireNotNull(mediaId))
                val submitted = api.submitScan(workspaceId, scan.id)
                // State is read again after the network calls because it may have changed
                // meanwhile; the result is dropped if it is no longer Ready.
                val current = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(snapshot)) return@launch
                assistantPoll?.cancel()
                planPoll?.cancel()
                scanRetry = null
                // Clearing the submission means the next send builds new keys, even for an
                // identical draft.
                assistantSubmission = null
                _state.value = current.copy(
                    scanDraft = submitted,
                    assistantMessages = emptyList(),
                    assistantTurn = null,
                    sentOrganizingSubmissionId = submissionId,
                    planDraft = null,
                    planApplying = false,
                    busy = false,
                )
                pollScan(submitted.id, workspaceId)
            } else {
                val mediaKind = mediaType?.let { BoxApi.assistantMediaKind(it) }
                val newMedia = if (mediaId != null && mediaKind != null) {
                    listOf(AssistantMediaRequest(mediaId, mediaKind))
                } else {
                    emptyList()
                }
                // The clarification's earlier user text comes first, then the new text. "two
                // shelves" and "top one" give "two shelves\ntop one". The result is null when both
                // are blank.
                val requestText = listOfNotNull(
                    clarificationTurn?.takeIf { it.hasUserText }?.userMessage?.text,
                    trimmed.takeIf { !it.isBlank() },
                ).joinToString("\n").takeIf { !it.isBlank() }
                val request = CreateAssistantTurnRequest(
                    submission.turnKey,
                    requestText,
                    (clarificationTurn?.media ?: emptyList()) + newMedia,
                    location?.id,
                )
                // A clarification at the same location continues its session; otherwise a new one starts.
                val continuing = clarificationTurn != null && !locationChanged
                val turn = if (continuing) {
                    api.createAssistantTurn(workspaceId, clarificationTurn!!.sessionId, request)
                } else {
                    api.startAssistantSession(workspaceId, submission.sessionKey, requestText ?: "Organizing", request)
                }
                val current = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(snapshot)) return@launch
                assistantSubmission = null
                scanPoll?.cancel()
                planPoll?.cancel()
                // Messages are kept only when the session continues; a new session starts from an
                // empty list.
                val previousMessages = if (continuing) ready.assistantMessages else emptyList()
                _state.value = current.copy(
                    scanDraft = null,
                    assistantMessages = previousMessages + listOf(turn.userMessage) + listOfNotNull(turn.assistantMessage),
                    assistantTurn = turn,
                    sentOrganizingSubmissionId = submissionId,
                    planDraft = null,
                    planApplying = false,
                    busy = false,
                )
                pollAssistantTurn(workspaceId, turn.sessionId, turn.id)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e, snapshot)
        }
    }
}
