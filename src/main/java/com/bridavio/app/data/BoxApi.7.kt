package com.bridavio.app.data

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

class BoxApi(
    client: OkHttpClient,
    val origin: HttpUrl,
    val json: Json,
) {
    /**
     * Shares the base client's configuration but waits up to two minutes on reads for part
     * uploads.
     */
    private val partClient: OkHttpClient = client.newBuilder().readTimeout(2, TimeUnit.MINUTES).build()

    private suspend fun uploadSingle(path: String, file: File, mimeType: String): MediaUpload {
        val body =
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody(mimeType.toMediaType()))
                .build()
        return request("POST", path, body)
    }

    // Parts go straight to the upload route with the upload ticket, not to the server origin.
    internal fun sendRoutedPart(id: String, offset: Long, ticket: String, body: RequestBody): UploadPosition {
        val request = Request.Builder()
            .url("https://upload-route.example/api/v1/upload-parts")
            .header("authorization", "Bearer $ticket")
            .header("x-box-ai-upload-id", id)
            .header("x-box-ai-upload-offset", offset.toString())
            .post(body)
            .build()
        return partClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Upload route returned ${response.code}")
            }
            try {
                // Decoding failures are rethrown as IOException so callers handle one exception
                // type.
                json.decodeFromString<UploadPosition>(response.body.string())
            } catch (e: SerializationException) {
                throw IOException("Invalid upload route response", e)
            }
        }
    }

    private suspend inline fun <reified T> uploadStep(
        path: String,
        uploadId: String,
        step: String,
        body: RequestBody,
        offset: Long? = null,
    ): T {
        val headers = mutableMapOf("x-box-ai-upload-id" to uploadId, "x-box-ai-upload-step" to step)
        // The route header goes only on the begin step, and only when origin's string form matches
        // exactly, trailing slash included.
        if (step == "begin" && origin.toString() == "https://server.example/") {
            headers["x-box-ai-upload-route"] = "v1"
        }
        offset?.let { headers["x-box-ai-upload-offset"] = it.toString() }
        // Completing an upload may take the server longer than the other steps.
        val timeoutSeconds = if (step == "complete") 120L else 45L
        return request("POST", path, body, headers, timeoutSeconds)
    }

    suspend fun attachments(workspaceId: String, entityId: String): List<InventoryAttachment> =
        get("api/v1/workspaces/$workspaceId/inventory/entities/$entityId/attachments")

    suspend fun attachmentContent(contentUrl: String): ByteArray {
        // A relative contentUrl is resolved against origin. Parsing it on its own is only the
        // fallback when resolve returns null.
        val target = origin.resolve(contentUrl) ?: contentUrl.toHttpUrlOrNull() ?: throw IllegalArgumentException("Invalid attachment URL")
        // Whatever form the URL takes, it must end up on the same scheme, host and port as origin,
        // or an IllegalArgumentException is thrown before any request is sent.
        require(target.scheme == origin.scheme && target.host == origin.host && target.port == origin.port) {
            "Attachment content must use the Box AI server origin"
        }
        return executeBytes(Request.Builder().url(target).get().build())
    }

    suspend fun resolveQrLabel(workspaceId: String, token: String): ResolvedLabelTarget {
        val response = post<ResolvedLabelsResponse, ResolveLabelsRequest>(
            "api/v1/workspaces/$workspaceId/qr-labels/resolve",
            ResolveLabelsRequest(listOf(token)),
        )
        // Zero results, or more than one with requestIndex 0, both count as unresolved and raise
        // IOException.
        return response.results.singleOrNull { it.requestIndex == 0 }?.target
            ?: throw IOException("The QR label could not be resolved")
    }

    /**
     * Each call sends a fresh random UUID, so repeated calls never share one.
     */
    suspend fun createScan(workspaceId: String, locationId: String): ScanDraft =
        post<ScanEnvelope, CreateScanRequest>(
            "api/v1/workspaces/$workspaceId/scans",
            CreateScanRequest(UUID.randomUUID().toString(), locationId),
        ).scan
}
