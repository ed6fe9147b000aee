package com.bridavio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// Wire models that came with the client and that no screen uses yet.

@Serializable
data class ShareLinkRequest(
    val fileId: String? = null,
    val folderId: String? = null,
    val target: String,
    val access: String? = null,
    val unsharedAt: String? = null,
    val idempotencyKey: String
)

@Serializable
data class CreateFolderRequest(
    val parentFolderId: String,
    val name: String,
    val idempotencyKey: String
)

/**
 * The Kotlin names differ from the wire keys; the JSON uses marker and limit.
 */
@Serializable
data class ListingPagingState(
    @SerialName("marker") val markerValue: String? = null,
    @SerialName("limit") val limitValue: Int? = null,
    val nextMarker: String? = null
)

@Serializable
data class AiPlanGenerationRequest(
    val instruction: String,
    val targetVersions: List<PlanTargetVersion>,
    val idempotencyKey: String
)

@Serializable
data class ManagedProcessingMetadata(
    val managed: Boolean,
    val operation: String? = null,
    val creditsUsed: Int? = null,
    val remainingMonthlyFiles: Int? = null,
    val entitlement: EntitlementSummary? = null
)

@Serializable
data class EntitlementSummary(
    val plan: String,
    val monthlyFileLimit: Int,
    val monthlyFilesUsed: Int,
    val monthlyFilesRemaining: Int,
    val modelDownloadUnlocked: Boolean
)

/**
 * value is the string used on the wire; the enum name is only for Kotlin code.
 */
enum class OcrApiEngine(val value: String) {
    Auto("auto"), PaddleOnnx("paddle-onnx"), RapidOcr("rapidocr"), PlatformText("platform-text")
}

@Serializable
data class OcrSidecarStatus(
    val status: String,
    val reason: String? = null,
    val fallbackEngine: String,
    val prerequisite: String
)

@Serializable
data class OnnxRuntimeStatus(
    val available: Boolean,
    val status: String,
    val reason: String
)

@Serializable
data class LocalOcrEngineStatus(
    val selected: String,
    val selectedLabel: String,
    val selectedAvailable: Boolean,
    val selectedStatus: String,
    val selectedReason: String,
    val defaultEngine: String,
    val paddleOnnx: OnnxRuntimeStatus,
    val rapidOcr: OcrSidecarStatus,
    val sidecarCommand: String? = null,
    val managedProcessingAvailable: Boolean,
    val fallbackRequirements: List<String> = emptyList()
)

@Serializable
data class OcrShareContext(
    val ocrSummary: String,
    val correctedClassifications: List<CorrectedClassification> = emptyList(),
    val selectedEngine: String,
    val localAssetReuse: Boolean
)

@Serializable
data class OcrShareContextEnvelope(
    val context: OcrShareContext,
    val entitlement: EntitlementSummary? = null
)

@Serializable
data class CorrectedClassification(
    val label: String,
    val confidence: Double,
    val correction: String
)

@Serializable
data class ManagedOcrJobResult(
    val engine: String,
    val engineLabel: String,
    val engineStatus: String,
    val statusReason: String,
    val managed: ManagedProcessingMetadata,
    val accuracy: String,
    val cost: String,
    val privacy: String,
    val batchSpeed: String,
    val installationSize: String,
    val modelFiles: List<String> = emptyList(),
    val canRunNow: Boolean,
    val fallbackRequirements: List<String> = emptyList(),
    val configuredPrerequisite: String? = null
)

@Serializable
data class ManagedOcrJobEnvelope(
    val job: JsonElement,
    val result: ManagedOcrJobResult,
    val entitlement: EntitlementSummary? = null
)

@Serializable
data class WorkspaceInventoryRecord(
    val id: String,
    val workspaceId: String,
    val type: String,
    val resourceId: String,
    val name: String,
    val modifiedAt: String,
    val sizeBytes: Long? = null,
    val classification: String? = null,
    val recommendation: String,
    val risk: String,
    val capturedAt: String,
    val createdAt: String
)

@Serializable
data class WorkspaceInventoryPage(
    val workspaceId: String,
    val records: List<WorkspaceInventoryRecord>,
    val nextCursor: String? = null
)

@Serializable
data class InventoryRecommendation(
    val id: String,
    val resourceId: String,
    val recommendation: String,
    val risk: String
)

@Serializable
data class CursorEnvelope(val nextCursor: String? = null)

data class ClientConfig(
    val appId: String? = null,
    val companionAppToken: String? = null,
    val csrfToken: String? = null,
    val onUnauthorized: (() -> Unit)? = null,
    val onAuthenticationRequired: (() -> Unit)? = null
)
