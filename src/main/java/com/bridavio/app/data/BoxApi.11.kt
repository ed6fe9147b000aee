package com.bridavio.app.data

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromStream
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class BoxApi(
    client: OkHttpClient,
    serverUrl: String,
    private val appId: String? = null,
    private val companionAppToken: String? = null,
    private val fallbackCsrfToken: String? = null,
    private val onUnauthorized: (() -> Unit)? = null,
    private val onAuthenticationRequired: (() -> Unit)? = null
) {
    /**
     * newBuilder shares the given client's connection pool and dispatcher, but this instance gets
     * its own cookie jar, so its session cookies don't reach other users of that client.
     */
    private val api = (client.newBuilder() as OkHttpClient.Builder)
        .cookieJar(InMemoryCookieJar())
        .build()
    /**
     * toHttpUrl throws IllegalArgumentException on a malformed URL, so a bad serverUrl fails at
     * construction.
     */
    private val base = normalizeServerUrl(serverUrl).toHttpUrl()
    /**
     * ignoreUnknownKeys lets new server fields pass. With explicitNulls off, null properties are
     * left out of request JSON; for example, a ShareLinkRequest with only fileId omits folderId.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val sessionCsrfToken = AtomicReference<String?>()

    /**
     * Splitting on "/" drops empty pieces, so "a//b/" gives segments a and b. Each piece is then
     * percent-encoded as a single segment.
     */
    private fun resolve(path: String) = base.newBuilder()
        .apply { path.split("/").filter { it.isNotEmpty() }.forEach(::addPathSegment) }
        .addQueryParameter("app_id", appId)
        .build()

    /**
     * A blank token is treated like no token, so the companion header is never sent empty.
     */
    private fun companionHeaders(): Map<String, String> = companionAppToken?.takeIf(String::isNotBlank)?.let {
        mapOf("x-box-companion-token" to it, "accept" to "application/json")
    } ?: mapOf("accept" to "application/json")

    /**
     * Tries the combined endpoint first. Only a 404 with code api_not_found switches to the
     * two-step confirm-then-execute flow; any other failure is rethrown. idempotencyKey is sent
     * only to the combined endpoint.
     */
    suspend fun confirmAndExecutePlan(
        workspaceId: String,
        plan: AiPlan,
        idempotencyKey: String
    ): ExecutePlanResponse {
        val planPath = "api/v1/workspaces/$workspaceId/ai-plans/${plan.id}"
        try {
            val body = json.encodeToString(
                ConfirmAndExecutePlanRequest(plan.version, plan.targetVersions, idempotencyKey)
            ).toRequestBody(JSON_MEDIA)
            val builder = Request.Builder().url(resolve("$planPath/confirm-and-execute")).method("POST", body)
            // The CSRF header is added only when a token is available; the GET calls below send
            // none.
            csrfToken()?.let { builder.header("x-csrf-token", it) }
            val request = builder.header("accept", "application/json").build()
            return withContext(Dispatchers.IO) { executePost<ExecutePlanResponse>(request) }
        } catch (e: ApiException) {
            // Fall back to separate confirmation and execution when the combined endpoint is missing.
            if (e.status != 404 || e.code != "api_not_found") throw e
        }

        val confirmationBody = json.encodeToString(ConfirmationRequest(plan.version)).toRequestBody(JSON_MEDIA)
        val confirmationBuilder = Request.Builder().url(resolve("$planPath/confirmation"))
            .method("POST", confirmationBody)
        csrfToken()?.let { confirmationBuilder.header("x-csrf-token", it) }
        val confirmationRequest = confirmationBuilder.header("accept", "application/json").build()
        val confirmation = withContext(Dispatchers.IO) { executePost<ConfirmationResponse>(confirmationRequest) }

        // Throws IllegalArgumentException before execute is sent if the server returns a different
        // plan id, a state other than pending_confirmation, or another set of targets. Targets are
        // compared as sets, so order and duplicates don't count.
        require(
            confirmation.plan.id == plan.id &&
                confirmation.plan.state == "pending_confirmation" &&
                confirmation.plan.targetVersions.toSet() == plan.targetVersions.toSet()
        ) { "Plan changed before confirmation" }

        // Version and targets come from the confirmation response, not from the caller's plan, so
        // execute matches what the server just confirmed.
        val executeBody = json.encodeToString(
            ExecutePlanRequest(
                confirmation.plan.version,
                confirmation.confirmationToken,
                confirmation.plan.targetVersions
            )
        ).toRequestBody(JSON_MEDIA)
        val executeBuilder = Request.Builder().url(resolve("$planPath/execute")).method("POST", executeBody)
        csrfToken()?.let { executeBuilder.header("x-csrf-token", it) }
        val executeRequest = executeBuilder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) { executePost<ExecutePlanResponse>(executeRequest) }
    }

    suspend fun rejectPlan(workspaceId: String, plan: AiPlan): AiPlan {
        val path = "api/v1/workspaces/$workspaceId/ai-plans/${plan.id}/reject"
        val body = json.encodeToString(RejectPlanRequest(plan.version)).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder().url(resolve(path)).method("POST", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) { executePost<AiPlanEnvelope>(request) }.plan
    }

    suspend fun actions(workspaceId: String): InventoryActionPage {
        val path = "api/v1/workspaces/$workspaceId/actions?limit=100"
        val request = Request.Builder().url(resolve(path)).method("GET", null)
            .header("accept", "application/json")
            .build()
        return withContext(Dispatchers.IO) { executePost<InventoryActionPage>(request) }
    }

    suspend fun undoEligibility(workspaceId: String, actionId: String): UndoEligibility {
        val path = "api/v1/workspaces/$workspaceId/actions/$actionId/undo-eligibility"
        val request = Request.Builder().url(resolve(path)).method("GET", null)
            .header("accept", "application/json")
            .build()
        return withContext(Dispatchers.IO) { executePost<UndoEligibility>(request) }
    }

    /**
     * Blocking call, so every caller wraps it in Dispatchers.IO. It decodes the response whatever
     * the HTTP method is, so GET requests go through it too. The response is closed by use on
     * every path, including the throws.
     */
    private inline fun <reified T> executePost(request: Request): T =
        api.newCall(request).execute().use { response ->
            if (response.isSuccessful) response.body.byteStream().use { json.decodeFromStream<T>(it) }
            else {
                val stream = response.body.byteStream()
                // An empty or malformed error body gives null here, so each branch falls back to
                // its default code and message instead of failing on parse.
                val parsedError = runCatching {
                    json.decodeFromStream<ErrorResponse>(stream)
                }.getOrNull()
                when (response.code) {
                    // Any 401 counts as auth_required, whatever code the body holds. The callback
                    // runs before the throw.
                    401 -> { onUnauthorized?.invoke(); throw ApiException(
                        response.code,
                        "auth_required",
                        parsedError?.message ?: "Sign in again to finish this request."
                    ) }
                    403 -> {
                        // A 403 without a readable error code is treated as csrf_missing, which
                        // takes the onAuthenticationRequired branch.
                        val code = parsedError?.code ?: "csrf_missing"
                        // stale session CSRF - force re-bootstrap.
                        if (code == "csrf_invalid") onUnauthorized?.invoke()
                        else onAuthenticationRequired?.invoke()
                        throw ApiException(
                            response.code,
                            code,
                            parsedError?.message ?: "Sign in again to finish this request."
                        )
                    }
                    429 -> {
                        val body = parsedError
                        // retryAfterSeconds stays null when the body has none, so callers must
                        // choose their own delay then.
                        throw RateLimitApiException(
                            status = response.code,
                            code = body?.code ?: "rate_limited",
                            detail = body?.message ?: "Rate limit exceeded",
                            retryAfterSeconds = body?.retryAfterSeconds
                        )
                    }
                    else -> {
                        throw ApiException(
                            status = response.code,
                            code = parsedError?.code ?: "request_failed",
                            detail = parsedError?.message ?: "Request failed"
                        )
                    }
                }
            }
        }

    /**
     * Missing fields decode as not eligible with no blocking reasons.
     */
    @Serializable
    data class UndoEligibility(
        val eligible: Boolean = false,
        val blockingReasons: List<String> = emptyList()
    )

}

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
data class PlanTargetVersion(
    val targetType: String,
    val targetId: String,
    val targetVersion: String
)

@Serializable
data class AiPlan(
    val id: String,
    val workspaceId: String,
    val provider: String,
    val model: String,
    val createdBy: String,
    val version: Int,
    val operations: List<JsonElement>,
    val targetVersions: List<PlanTargetVersion>,
    val state: String,
    val createdAt: String,
    val expiresAt: String
)

@Serializable
data class AiPlanEnvelope(val plan: AiPlan)

@Serializable
data class AiPlanGenerationRequest(
    val instruction: String,
    val targetVersions: List<PlanTargetVersion>,
    val idempotencyKey: String
)

@Serializable
data class ConfirmAndExecutePlanRequest(
    val version: Int,
    val targetVersions: List<PlanTargetVersion>,
    val idempotencyKey: String
)


@Serializable
data class ConfirmationRequest(
    val version: Int
)

@Serializable
data class ConfirmationResponse(
    val confirmationToken: String,
    val plan: AiPlan
)

/**
 * Left null, confirmationToken is omitted from the JSON rather than sent as null.
 */
@Serializable
data class ExecutePlanRequest(
    val version: Int,
    val confirmationToken: String? = null,
    val targetVersions: List<PlanTargetVersion>
)

@Serializable
data class ExecutePlanResponse(
    val action: JsonElement,
    val remainingMonthlyFiles: Int
)

@Serializable
data class RejectPlanRequest(val version: Int)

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
