/*
 * Builds the organizing screen, where the user writes a prompt, may attach one photo, video, voice
 * clip or picked file, chooses a location and sends the request through the view model. Draft
 * fields live in saveable Compose state and are cleared only when the view model reports the
 * matching submission as accepted. The screen also shows background work, clarification prompts,
 * upload progress, the video scan tree, assistant messages and plan review. Video drafts may only
 * target top-level locations, and clarification replies cannot carry video. OrganizingResult and
 * VideoResult render what the view model reports once work has finished.
 */
package com.bridavio.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.bridavio.app.data.OrganizingLocation
import com.bridavio.app.data.PlanOutcome
import com.bridavio.app.data.PlanOutcomeLink
import com.bridavio.app.data.ScanDraft
import java.util.UUID

/**
 * Reads the app state on each recomposition and writes the local draft. Every action that leaves
 * the screen (sending, retrying, confirming, rejecting, refreshing, discarding media, reporting
 * device failures) goes through vm.
 */
@Composable
fun OrganizingScreen(
    state: AppState.Ready,
    vm: AppViewModel,
    openInventory: (String) -> Unit,
) {
    // Draft fields use rememberSaveable so the prompt, attachment and chosen location survive
    // recreation, for example while the camera app is in front. The attachment is kept as a URI
    // string, a MIME type and an optional display name, and the URI is parsed back only at submit
    // time.
    val input = rememberSaveable { mutableStateOf("") }
    val selectedLocationId = rememberSaveable { mutableStateOf<String?>(null) }
    val mediaUri = rememberSaveable { mutableStateOf<String?>(null) }
    val mediaMime = rememberSaveable { mutableStateOf<String?>(null) }
    val mediaName = rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the destination of a capture in progress, because the capture result callback only
    // receives a Boolean. The callback reads and clears it.
    val cameraUri = rememberSaveable { mutableStateOf<String?>(null) }
    // Id of the submission last sent from this screen; only an accepted submission with this id
    // clears the draft.
    val pendingSubmissionId = rememberSaveable { mutableStateOf<String?>(null) }
    // When true, the user has started a fresh draft, so a pending clarification from the assistant
    // is ignored and the next send starts a new request.
    val independentDraft = rememberSaveable { mutableStateOf(false) }
    val newInventoryDialog = rememberSaveable { mutableStateOf(false) }
    // Records which capture the camera permission request was for, because the permission callback
    // only reports granted or denied.
    val captureVideo = rememberSaveable { mutableStateOf(false) }
    // Uses plain remember rather than the saveable form, so after recreation it starts false
    // again; the voice controller is cancelled on dispose anyway.
    val recording = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val unsupportedMediaText = stringResource(R.string.organizing_unsupported_media)
    val microphoneRequiredText = stringResource(R.string.organizing_microphone_required)
    val cameraRequiredText = stringResource(R.string.organizing_camera_required)
    val voiceController = remember(context) { VoiceCaptureController(context) }
    val targets = state.organizingTargets
    // Resolved from the saved id on each composition. It is null when nothing is chosen or when
    // the id is not among the current targets.
    val selectedLocation = targets?.locations?.firstOrNull { it.id == selectedLocationId.value }
    val isVideo = mediaMime.value?.startsWith("video/") == true
    // Any of these states means work is still running elsewhere, for example an assistant turn in
    // "queued" or a plan that is "executing".
    val inBackground =
        state.assistantTurn?.state in setOf("queued", "processing", "running") ||
            state.scan?.status == "processing" ||
            state.aiPlan?.state in setOf("ready", "confirmed", "executing")
    // The draft answers the assistant's clarification only if the user has not switched to an
    // independent draft.
    val clarificationActive =
        !independentDraft.value &&
            state.assistantTurn?.errorCode == "assistant_needs_clarification"
    // A clarification reply may be sent with only a changed location.
    val locationChanged =
        clarificationActive &&
            selectedLocation?.id != state.assistantTurn?.selectedLocationId

    // Every new attachment first tells the view model to discard its copy of the previous media.
    // The draft becomes independent unless it is answering a clarification, so media added during
    // a clarification stays part of the reply.
    fun selectMedia(uri: Uri, mime: String, name: String?) {
        vm.discardOrganizingMedia()
        if (!clarificationActive) {
            independentDraft.value = true
        }
        mediaUri.value = uri.toString()
        mediaMime.value = mime
        mediaName.value = name
    }
    val pictureCapture =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { completed ->
            val uri = cameraUri.value?.toUri(); cameraUri.value = null
            if (completed && uri != null) selectMedia(uri, "image/jpeg", null)
        }
    val videoCapture =
        rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { completed ->
            val uri = cameraUri.value?.toUri(); cameraUri.value = null
            if (completed && uri != null) selectMedia(uri, "video/mp4", null)
        }
    // Creates the output file, records its URI and then launches the camera with it. Any exception
    // from creating the file or launching the camera is sent to deviceWorkflowFailed instead of
    // being thrown.
    fun launchCapture(video: Boolean) =
        runCatching {
            val artifact =
                if (video) {
                    newMediaCapture(context, "video-", ".mp4")
                } else {
                    newPhotoCapture(context)
                }
            cameraUri.value = artifact.second.toString()
            if (video) videoCapture.launch(artifact.second)
            else pictureCapture.launch(artifact.second)
        }.onFailure(vm::deviceWorkflowFailed)
    // The callback uses captureVideo to decide which capture to start once permission is granted.
    // A denial is reported with the localized camera message.
    val permissionCapture =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchCapture(captureVideo.value)
            else vm.deviceWorkflowFailed(IllegalStateException(cameraRequiredText))
        }
    // On a grant, recording starts at once, and recording becomes true only if start succeeds.
    val permissionRecord =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) runCatching { voiceController.start() }
                .onSuccess { recording.value = true }
                .onFailure(vm::deviceWorkflowFailed)
            else vm.deviceWorkflowFailed(IllegalStateException(microphoneRequiredText))
        }
    val documentPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            // Only image, audio and video types are accepted. A null type or one such as
            // "application/pdf" is reported as unsupported media and the pick is dropped.
            val type = context.contentResolver.getType(uri)
            if (type == null || listOf("image/", "audio/", "video/").none { type.startsWith(it) }) {
                vm.deviceWorkflowFailed(IllegalArgumentException(unsupportedMediaText)); return@rememberLauncherForActivityResult
            }
            // A provider that does not offer persistable grants throws here. The failure is
            // swallowed and the URI is still used for the current session.
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            // Looks up the display name to label the attachment. A failed query, a null cursor or
            // an empty cursor leaves the name null, and the generic media label is shown instead.
            val name =
                runCatching {
                    context.contentResolver.query(
                        uri,
                        arrayOf(OpenableColumns.DISPLAY_NAME),
                        null,
                        null,
                        null,
                    )?.use { if (it.moveToFirst()) it.getString(0) else null }
                }.getOrNull()
            selectMedia(uri, type, name)
        }
    // Cancels any recording still in progress when the screen leaves composition or the context
    // changes.
    DisposableEffect(voiceController) { onDispose { voiceController.cancel() } }
    // Clears the draft only when the accepted id equals the pending one. An acceptance of an
    // earlier submission, or no pending id at all, leaves the text the user is typing untouched.
    LaunchedEffect(state.acceptedOrganizingSubmission) {
        if (pendingSubmissionId.value != null &&
            state.acceptedOrganizingSubmission == pendingSubmissionId.value
        ) {
            input.value = ""
            mediaUri.value = null
            mediaMime.value = null
            mediaName.value = null
            pendingSubmissionId.value = null
            independentDraft.value = false
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.organize), style = MaterialTheme.typography.headlineSmall)
        // Without targets no location can be chosen, so the user can only ask the view model to
        // load them again.
        if (targets == null) {
            TextButton(onClick = { vm.refreshOrganizingTargets() }) {
                AutoSizeText(stringResource(R.string.organizing_reload_locations))
            }
        } else {
            // With a video attached, the picker offers only locations with no parent. A nested
            // selection made earlier is hidden, and locationReady stays false until a top-level
            // location is picked.
            val candidates = if (isVideo) {
                targets.locations.filter { it.parentId == null }
            } else {
                targets.locations
            }
            OrganizingLocationPicker(
                locations = candidates,
                selected = selectedLocation?.takeIf { !isVideo || it.parentId == null },
                allowUnselected = !isVideo && targets.canSubmitWithoutLocation,
                select = { selectedLocationId.value = it?.id },
            )
        }
        if (inBackground) {
            Text(stringResource(R.string.organizing_in_background))
        }
        if (clarificationActive) {
            Text(stringResource(R.string.organizing_clarification))
        }
        // The handler is rebuilt whenever its keys change, so it always sees the current
        // clarificationActive. Typing non-blank text outside a clarification makes the draft
        // independent.
        val typedOnPress = remember(clarificationActive, mediaUri.value, mediaMime.value, mediaName.value) {
            { value: String ->
                input.value = value
                if (!clarificationActive && value.isNotBlank()) independentDraft.value = true
                // Only an empty, attachment-free draft lets a pending clarification apply again.
                if (value.isBlank() && mediaUri.value == null) independentDraft.value = false
            }
        }
        OutlinedTextField(
            value = input.value,
            onValueChange = typedOnPress,
            enabled = !state.busy,
            label = { Text(stringResource(R.string.organize_prompt)) },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
        )
        // Capture and attach buttons appear only while nothing is attached, which limits a draft
        // to one attachment.
        if (mediaUri.value == null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            launchCapture(false)
                        } else {
                            captureVideo.value = false
                            permissionCapture.launch(Manifest.permission.CAMERA)
                        }
                    },
                    enabled = !state.busy && !recording.value,
                ) { AutoSizeText(stringResource(R.string.take_photo)) }
                // One button toggles recording. Stopping returns the recorded URI, which is
                // attached as "audio/mp4", and failures from either start or stop are reported
                // through the view model.
                OutlinedButton(
                    onClick = {
                        if (recording.value) {
                            recording.value = false
                            runCatching { voiceController.stop() }
                                .onSuccess { selectMedia(it, "audio/mp4", null) }
                                .onFailure(vm::deviceWorkflowFailed)
                        } else if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.RECORD_AUDIO,
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            runCatching { voiceController.start() }
                                .onSuccess { recording.value = true }
                                .onFailure(vm::deviceWorkflowFailed)
                        } else {
                            permissionRecord.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    enabled = !state.busy,
                ) {
                    Text(
                        stringResource(if (recording.value) R.string.organizing_stop_recording else R.string.record_voice),
                    )
                }
                // Video capture is disabled during a clarification, matching the document picker,
                // which then offers only image and audio types.
                OutlinedButton(
                    onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            launchCapture(true)
                        } else {
                            captureVideo.value = true
                            permissionCapture.launch(Manifest.permission.CAMERA)
                        }
                    },
                    enabled = !state.busy && !recording.value && !clarificationActive,
                ) { AutoSizeText(stringResource(R.string.organizing_record_video)) }
                OutlinedButton(
                    onClick = {
                        documentPicker.launch(
                            if (clarificationActive) {
                                arrayOf("image/*", "audio/*")
                            } else {
                                arrayOf("image/*", "audio/*", "video/*")
                            },
                        )
                    },
                    enabled = !state.busy && !recording.value,
                ) { AutoSizeText(stringResource(R.string.organizing_attach)) }
            }
        } else {
            // Picks the fallback label from the MIME prefix. Types that are neither video nor
            // audio are labelled as a photo.
            val mediaLabel =
                when {
                    isVideo -> R.string.upload_video
                    mediaMime.value?.startsWith("audio/") == true -> R.string.upload_audio
                    else -> R.string.upload_photo
                }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(mediaName.value ?: stringResource(mediaLabel), Modifier.weight(1f).padding(top = 12.dp))
                // Removing media also discards the view model's copy. The draft stops being
                // independent only if the text is blank too, so a pending clarification can apply
                // again.
                TextButton(
                    onClick = {
                        vm.discardOrganizingMedia()
                        mediaUri.value = null
                        mediaMime.value = null
                        mediaName.value = null
                        if (input.value.isBlank()) independentDraft.value = false
                    },
                    enabled = !state.busy,
                ) { AutoSizeText(stringResource(R.string.organizing_remove_media)) }
            }
        }
        // Shows percent progress until every byte is confirmed, then a waiting message. For
        // example, 250 of 1000 bytes shows 25 and a bar at 0.25. A total of 0 shows 0 percent, not
        // the waiting message.
        state.organizingUpload?.let { upload ->
            val total = upload.totalBytes
            if (total > 0L && upload.confirmedBytes >= total) {
                Text(stringResource(R.string.organizing_upload_waiting))
            } else {
                val fraction = if (total > 0L) upload.confirmedBytes.toFloat() / total else 0f
                Text(stringResource(R.string.organizing_upload_percent, (100f * fraction).toInt()))
                LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
            }
        }
        // A video needs a selected top-level location. Other drafts need either a resolved
        // location, or no id at all when the targets allow it. A saved id that no longer resolves
        // blocks sending.
        val locationReady =
            if (isVideo) {
                selectedLocation != null && selectedLocation.parentId == null
            } else {
                selectedLocation != null ||
                    (selectedLocationId.value == null && targets?.canSubmitWithoutLocation == true)
            }
        if (isVideo && !locationReady) {
            Text(stringResource(R.string.organizing_video_room))
        }
        // Each press makes a fresh UUID and stores it as pending before sending. The turn id is
        // passed only when answering a clarification, so an independent draft starts a new turn.
        Button(
            onClick = {
                val submissionId = UUID.randomUUID().toString()
                pendingSubmissionId.value = submissionId
                vm.sendOrganizingRequest(
                    submissionId,
                    input.value,
                    selectedLocation,
                    mediaUri.value?.let(Uri::parse),
                    mediaMime.value,
                    if (clarificationActive) state.assistantTurn?.id else null,
                )
            },
            enabled = locationReady && !recording.value && !state.busy &&
                (input.value.isNotBlank() || mediaUri.value != null || locationChanged),
            modifier = Modifier.fillMaxWidth(),
        ) { AutoSizeText(stringResource(R.string.organizing_start)) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(
                onClick = { newInventoryDialog.value = true },
                enabled = !state.busy,
            ) { AutoSizeText(stringResource(R.string.organizing_manual)) }
        }

        state.scan?.let {
            VideoResult(it, state.busy, vm::retryScan, openInventory)
        }
        state.assistantMessages.forEach { message ->
            Text(
                stringResource(if (message.role == "user") R.string.you else R.string.organizer),
                style = MaterialTheme.typography.labelLarge,
            )
            Text(message.text)
        }
        // Shows the turn status for queued, processing and cancelled turns. A failed turn is shown
        // only when it is not waiting for a clarification, which has its own message above.
        val turn =
            state.assistantTurn?.takeIf {
                it.state in setOf("queued", "processing", "cancelled") ||
                    it.state == "failed" && !clarificationActive
            }
        if (turn != null) {
            Text(stringResource(R.string.organizer_status, localizedToken(turn.state)))
        }
        // Offered when the plan could not be read, so the user can retry the read.
        if (state.planReadFailed) {
            TextButton(onClick = vm::retryOrganizingPlanRead, enabled = !state.busy) {
                AutoSizeText(stringResource(R.string.organizing_retry_plan_read))
            }
        }
        state.aiPlan?.let {
            PlanReview(it, state.busy, vm::confirmPlan, vm::rejectPlan, openInventory)
        }
    }
    // The dialog sits outside the scrolling column. Its callback resets the flag that closes it.
    if (newInventoryDialog.value) {
        NewInventoryDialog(state, vm, { newInventoryDialog.value = false }, openInventory)
    }
}

/**
 * The button shows the chosen path or a prompt to choose. The dialog filters locations by query,
 * and choosing a row or the auto option reports the choice through select and closes the dialog.
 * Cancel and dismiss close it without changing the selection.
 */
@Composable
private fun OrganizingLocationPicker(
    locations: List<OrganizingLocation>,
    selected: OrganizingLocation?,
    allowUnselected: Boolean,
    select: (OrganizingLocation?) -> Unit,
) {
    val open = rememberSaveable { mutableStateOf(false) }
    OutlinedButton(onClick = { open.value = true }, modifier = Modifier.fillMaxWidth()) {
        Text(
            selected?.path ?: stringResource(R.string.organizing_select_location),
        )
    }
    if (open.value) {
        AlertDialog(
            onDismissRequest = { open.value = false },
            confirmButton = {
                TextButton({ open.value = false }) {
                    AutoSizeText(stringResource(R.string.cancel), maxLines = 1)
                }
            },
            title = { Text(stringResource(R.string.organizing_select_location)) },
            text = {
                val query = rememberSaveable { mutableStateOf("") }
                Column(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.Top) {
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.organizing_find_locations)) },
                        singleLine = true,
                    )
                    // A case-insensitive substring match on the trimmed query. For example, "
                    // kitchen " matches any path containing "Kitchen", and a blank query keeps
                    // every location.
                    val matches =
                        remember(query.value, locations) {
                            locations.filter {
                                it.path.contains(query.value.trim(), ignoreCase = true)
                            }
                        }
                    LazyColumn {
                        // The auto-location row comes before the matches, and it shows even when
                        // the query matches nothing.
                        if (allowUnselected) {
                            item {
                                TextButton(
                                    onClick = {
                                        select(null)
                                        open.value = false
                                    },
                                ) { AutoSizeText(stringResource(R.string.organizing_auto_location)) }
                            }
                        }
                        // Rows are keyed by id, so ids must be unique within the list, because
                        // LazyColumn rejects duplicate keys.
                        items(matches, key = { it.id }) { location ->
                            TextButton(
                                onClick = {
                                    select(location)
                                    open.value = false
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                // Paths of locations marked as containing other items get a "* "
                                // prefix.
                                AutoSizeText(
                                    (if (location.containsOtherItems) "* " else "") + location.path,
                                    maxLines = 3,
                                )
                            }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Renders nothing for a null outcome. Otherwise, placements from applied steps are grouped under a
 * heading built from their ancestor names. Within each group there is one line per entity, listing
 * its distinct changes. A line is clickable only when the entity id appears among the outcome's
 * inventory links.
 */
@Composable
fun OrganizingResult(outcome: PlanOutcome?, openInventory: (String) -> Unit) {
    if (outcome == null) return
    val placements =
        outcome.steps.asSequence()
            .filter { it.state == "applied" }
            .mapNotNull { it.inventoryPlacement }
    val inventoryIds =
        outcome.affectedLinks
            .filter { it.kind == "inventory" }
            .map(PlanOutcomeLink::id)
            .toSet()
    // groupBy keeps the order in which groups are first seen. Placements with no ancestors join to
    // an empty string, which falls back to the top-level label.
    placements.groupBy { it.ancestors }.forEach { (ancestors, localPlacements) ->
        Text(
            ancestors.joinToString(" / ") { it.name }
                .ifBlank { stringResource(R.string.organizing_top_level) },
            style = MaterialTheme.typography.titleMedium,
        )
        localPlacements.groupBy { it.entityId }.values.forEach { group ->
            val placement = group.first()
            // Repeated changes collapse before labelling. For example, "moved", "updated", "moved"
            // gives the moved and updated labels joined by " · ", and any unknown change uses the
            // generic operations label.
            val lifecycleLabel =
                group
                    .map { it.change }
                    .distinct()
                    .map { change ->
                        when (change) {
                            "added" -> stringResource(R.string.organizing_added)
                            "updated" -> stringResource(R.string.organizing_updated)
                            "archived" -> stringResource(R.string.organizing_archived)
                            "restored" -> stringResource(R.string.organizing_restored)
                            "moved" -> stringResource(R.string.organizing_moved)
                            else -> stringResource(R.string.organizing_operations)
                        }
                    }
                    .joinToString(" · ")
            // The name shown comes from the first placement in the entity's group.
            val label = "${placement.name} · $lifecycleLabel"
            val targetId =
                placement.entityId
            if (targetId in inventoryIds) {
                TextButton(onClick = { openInventory(targetId) }) { Text(label) }
            } else {
                Text(label)
            }
        }
    }
}

/**
 * Shows the scan status, taking the analysis state over the scan status when one exists. It also
 * shows progress, any error, and a retry button for retryable failures. After that comes the
 * analysed tree, with each node's outcome and an inventory link where a saved entity exists.
 */
@Composable
fun VideoResult(
    scan: ScanDraft,
    busy: Boolean,
    retry: () -> Unit,
    openInventory: (String) -> Unit,
) {
    HorizontalDivider()
    val analysis = scan.videoAnalysis
    Text(
        stringResource(R.string.scan_status, localizedToken(analysis?.state ?: scan.status)),
        style = MaterialTheme.typography.titleMedium,
    )
    // The bar and count appear only for a positive total, which avoids dividing by zero. The
    // fraction is clamped, so 12 of 10 completed shows a full bar.
    if (scan.progress.total > 0) {
        LinearProgressIndicator(
            progress = { (scan.progress.completed.toFloat() / scan.progress.total).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            stringResource(R.string.progress_count, scan.progress.completed, scan.progress.total),
        )
    }
    if (scan.error != null) {
        Text(
            stringResource(R.string.scan_failed),
            color = MaterialTheme.colorScheme.error,
        )
    }
    // Retry needs both a failed status and an error marked retryable.
    if (scan.status == "failed" && scan.error?.retryable == true) {
        TextButton(onClick = retry, enabled = !busy) { AutoSizeText(stringResource(R.string.organizing_retry)) }
    }
    // Without an analysis there is nothing beyond the status and error to show.
    if (analysis == null) return
    // "visual_only" takes precedence over the general degraded notice when several codes are
    // present.
    if ("visual_only" in analysis.degradedCodes) {
        Text(stringResource(R.string.organizing_video_visual_only))
    } else if (analysis.degradedCodes.isNotEmpty()) {
        Text(stringResource(R.string.organizing_video_degraded))
    }
    // Terminal states decide whether creations are reported as saved or unlinked. Failed or
    // cancelled states mean pending creations were never saved.
    val terminal = analysis.state in setOf("completed", "completed_degraded")
    val abortedBeforeSave = analysis.state in setOf("failed", "cancelled")
    // For nodes to be created: a terminal state with a matched entity shows added (provisional or
    // canonical), a terminal state without one shows unlinked, an aborted analysis shows not
    // saved, and anything else shows pending.
    analysis.tree.forEach { node ->
        val disposition =
            when (node.disposition) {
                "existing" -> stringResource(R.string.organizing_existing)
                "create_provisional", "create_canonical" ->
                    if (terminal && node.matchedEntityId != null) {
                        stringResource(
                            if (node.disposition == "create_provisional") {
                                R.string.organizing_added_provisional
                            } else {
                                R.string.organizing_added
                            },
                        )
                    } else if (terminal) {
                        stringResource(R.string.organizing_unlinked)
                    } else if (abortedBeforeSave) {
                        stringResource(R.string.organizing_not_saved)
                    } else {
                        stringResource(R.string.organizing_pending)
                    }

                "evidence_only" -> stringResource(R.string.organizing_evidence_only)
                else -> stringResource(R.string.organizing_not_saved)
            }
        val label = "${node.name} · $disposition"
        // Existing matches are always openable. Created nodes become openable only after a
        // terminal state, and only with a matched id.
        val allowOpen =
            node.matchedEntityId != null &&
                (node.disposition == "existing" ||
                    terminal && node.disposition in setOf("create_provisional", "create_canonical"))
        // Indentation is 12dp per depth level, clamped to depth 0 through 5. Depth 7 therefore
        // indents 60dp and a negative depth indents 0.
        val rowModifier = Modifier.padding(start = (node.depth.coerceIn(0, 5) * 12).dp)
        if (allowOpen) {
            TextButton(onClick = { node.matchedEntityId?.let(openInventory) }, modifier = rowModifier) {
                Text(label)
            }
        } else {
            Text(label, modifier = rowModifier)
        }
    }
}
