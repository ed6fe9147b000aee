package com.bridavio.app.data

import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class BoxApi(private val client: OkHttpClient, private val tokenStore: TokenStore) {

    internal val json = Json {
        // Extra fields in responses are ignored instead of failing decoding.
        ignoreUnknownKeys = true
        explicitNulls = false          // omit null optional request fields
    }

    // When set, small non-empty files also go through the chunked transfer.
    @Volatile
    internal var routeSmallMedia: Boolean = false

    /**
     * Current tags of one inventory entity together with their version.
     */
    suspend fun entityTags(workspaceId: String, entityId: String): EntityTags {
        val path = "api/v1/workspaces/$workspaceId/inventory/entities/$entityId/tags"
        // Safe method: no CSRF token is attached.
        val builder = Request.Builder().url(resolve(path)).method("GET", null)
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) { execute(request, EntityTags.serializer()) }
    }

    /**
     * Replace an entity's tag set. Full-replace: [tagIds] (deduplicated) is the complete
     * desired set, not an add/remove delta, and the [current]`.version` is sent with it.
     * Returns the record confirmed by the server.
     */
    suspend fun setTags(
        workspaceId: String,
        entity: InventoryEntity,
        current: EntityTags,
        tagIds: List<String>,
    ): EntityTags {
        val path = "api/v1/workspaces/$workspaceId/inventory/entities/${entity.id}/tags"
        val body = json.encodeToString(
            SetTagsRequest.serializer(),
            SetTagsRequest(UUID.randomUUID().toString(), current.version, tagIds.distinct()),
        ).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder().url(resolve(path)).method("PUT", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        // The response is decoded as CatalogMutation, and only its record is returned.
        return withContext(Dispatchers.IO) { execute(request, CatalogMutation.serializer()) }.record
    }

    /**
     * Upload a media file. [onProgress] receives cumulative (bytesSent, bytesTotal).
     *
     * Files over 512 KB go through the chunked transfer identified by [uploadId]; empty
     * files and, unless [routeSmallMedia] is set, files up to 512 KB use a single request.
     */
    suspend fun upload(
        workspaceId: String,
        file: File,
        mediaType: String,
        uploadId: String = UUID.randomUUID().toString(),
        onProgress: suspend (Long, Long) -> Unit = { _, _ -> },
    ): MediaUpload {
        val path = "api/v1/workspaces/$workspaceId/media?retention_days=180"
        val size = file.length()
        // Empty files always take the single request, even with routeSmallMedia set. The limit is
        // 524_288 bytes (512 KiB): 300_000 bytes goes single unless routeSmallMedia is set, while
        // 600_000 bytes always goes chunked.
        if (size == 0L || (size <= 524_288L && !routeSmallMedia)) {
            // On this path progress is reported here only once, as (0, size), before the request
            // is sent.
            onProgress(0, size)
            return uploadSingle(path, file, mediaType)
        }
        // upload_not_found: the server no longer knows this upload, so the transfer is
        // tried once more; any failure of that second attempt propagates.
        val body = json.encodeToString(
            MapSerializer(String.serializer(), Long.serializer()),
            mapOf("size" to size),
        ).toRequestBody(JSON_MEDIA)
        return try {
            uploadTransfer(path, uploadId, body, onProgress, size, file, mediaType)
        } catch (e: ApiException) {
            if (e.code != "upload_not_found") throw e
            // The retry reuses the same uploadId and size body, so the server sees the same
            // transfer again.
            uploadTransfer(path, uploadId, body, onProgress, size, file, mediaType)
        }
    }

    companion object {
        val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
