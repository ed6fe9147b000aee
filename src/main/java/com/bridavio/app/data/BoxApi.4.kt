package com.bridavio.app.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class BoxApi(
    private val client: OkHttpClient,
    private val json: Json,
) {
    suspend fun updateInventory(
        workspaceId: String,
        entityId: String,
        request: UpdateInventoryRequest,
    ): InventoryEntity =
        send<UpdateInventoryRequest, InventoryMutation>(
            "api/v1/workspaces/$workspaceId/inventory/entities/$entityId",
            "PATCH",
            request,
        ).entity

    suspend fun archiveInventory(
        workspaceId: String,
        entity: InventoryEntity,
        restore: Boolean,
    ): InventoryEntity = send<VersionRequest, InventoryMutation>(
        path = "api/v1/workspaces/$workspaceId/inventory/entities/${entity.id}/" + if (restore) "restore" else "archive",
        method = "POST",
        body = VersionRequest(UUID.randomUUID().toString(), entity.version),
    ).entity

    /**
     * A null destination sends no parent and keeps the entity's own content space.
     */
    suspend fun moveInventory(
        workspaceId: String,
        entity: InventoryEntity,
        destination: InventoryEntity?,
    ): InventoryEntity = send<MoveInventoryRequest, InventoryMutation>(
        path = "api/v1/workspaces/$workspaceId/inventory/entities/${entity.id}/move",
        method = "POST",
        body = MoveInventoryRequest(
            idempotencyKey = UUID.randomUUID().toString(),
            expectedVersion = entity.version,
            contentSpaceId = destination?.contentSpaceId ?: entity.contentSpaceId,
            parentEntityId = destination?.id,
        ),
    ).entity

    suspend fun adjustQuantity(
        workspaceId: String,
        entity: InventoryEntity,
        next: String,
        reason: String,
    ): InventoryEntity {
        // Validation runs before any request is built, so a bad quantity throws
        // IllegalArgumentException and nothing reaches the server.
        require(StockQuantity.valid(next, entity.itemDetails?.unit)) { "Invalid inventory quantity" }
        // Sends the change from the quantity held locally rather than the new total;
        // expectedVersion ties that delta to the version it was computed against.
        val delta = exactQuantityDelta(entity.quantity, next)
        return send<QuantityRequest, InventoryMutation>(
            path = "api/v1/workspaces/$workspaceId/inventory/entities/${entity.id}/quantity-events",
            method = "POST",
            body = QuantityRequest(UUID.randomUUID().toString(), entity.version, delta, supportReference = reason),
        ).entity
    }

    suspend fun tags(workspaceId: String, contentSpaceId: String): List<InventoryTag> =
        send<Unit, List<InventoryTag>>(
            "api/v1/workspaces/$workspaceId/inventory/tags?contentSpaceId=$contentSpaceId&includeArchived=false",
            "GET",
        )

    // Builds the JSON request (with the CSRF token on state-changing methods) and runs it on the IO dispatcher.
    private suspend inline fun <reified T : Any, reified R> send(
        path: String,
        method: String,
        body: T? = null,
    ): R {
        val requestBody = body?.let { json.encodeToString(it).toRequestBody(JSON_MEDIA) }
        val request = Request.Builder()
            .url(resolve(path))
            .method(method, requestBody)
            .apply {
                // Only state-changing methods carry the CSRF header, and it is left off when no
                // token is available.
                if (method !in listOf("GET", "HEAD", "OPTIONS")) {
                    csrfToken()?.let { header("x-csrf-token", it) }
                }
            }
            .header("accept", "application/json")
            .build()
        // execute() blocks the thread, hence the IO dispatcher; a missing response body throws
        // IllegalStateException.
        return withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                json.decodeFromString<R>(checkNotNull(response.body).string())
            }
        }
    }
}
