package com.bridavio.app.data

import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class BoxApi(
    baseUrl: String,
    private val store: SessionStore,
    private val json: Json = Json {
        /**
         * Extra server fields are skipped. Values that cannot be used (null for a non-null field,
         * an unknown enum) fall back to the property default.
         */
        ignoreUnknownKeys = true
        coerceInputValues = true
    },
) {
    // An invalid base URL fails at construction, so every other member can rely on origin.
    private val origin: HttpUrl = baseUrl.trim().trimEnd('/').toHttpUrlOrNull()
        ?: throw ApiErrorException(ApiError("BASE_URL_REQUIRED", "Enter a valid Box.ai URL.", false))

    private val client = OkHttpClient()

    // A fresh commandId is made on each call, so calling again sends a new command rather than
    // repeating the same one.
    suspend fun undoAction(workspaceId: String, actionId: String): InventoryEntity =
        jsonRequest<UndoActionResponse, UndoActionRequest>(
            "POST",
            "api/v1/workspaces/$workspaceId/actions/$actionId/undo",
            UndoActionRequest(commandId = UUID.randomUUID().toString()),
        ).entity

    suspend fun notifications(workspaceId: String): NotificationEnvelope =
        request("GET", "api/v1/workspaces/$workspaceId/notifications", null)

    suspend fun markNotificationRead(workspaceId: String, id: String) {
        requestUnit("POST", "api/v1/workspaces/$workspaceId/notifications/$id/read", "{}")
    }

    suspend fun custodyHistory(workspaceId: String, assetId: String): CustodyHistory =
        request("GET", "api/v1/workspaces/$workspaceId/assets/$assetId/custody-history", null)

    // The asset version is read from the summary the caller holds. If that summary is out of date,
    // the server sees an old expected version.
    suspend fun acknowledgeCheckout(workspaceId: String, checkout: CheckoutSummary): AssetVersionResponse =
        jsonRequest(
            "POST",
            "api/v1/workspaces/$workspaceId/checkouts/${checkout.checkoutId}/acknowledgement",
            AcknowledgeCheckoutRequest(
                commandId = UUID.randomUUID().toString(),
                expectedAssetVersion = checkout.assetVersion,
                attestation = UUID.randomUUID().toString(),
            ),
        )

    suspend fun returnCheckout(workspaceId: String, checkout: CheckoutSummary): AssetVersionResponse =
        jsonRequest(
            "POST",
            "api/v1/workspaces/$workspaceId/checkouts/${checkout.checkoutId}/return",
            ReturnCheckoutRequest(
                commandId = UUID.randomUUID().toString(),
                returnCondition = checkout.condition,
                expectedAssetVersion = checkout.assetVersion,
                attestation = UUID.randomUUID().toString(),
            ),
        )

    suspend fun stocktakes(workspaceId: String): StocktakePage =
        request("GET", "api/v1/workspaces/$workspaceId/stocktakes?limit=50", null)

    suspend fun scanStocktake(
        workspaceId: String,
        campaign: StocktakeCampaign,
        token: String,
    ): StocktakeObservation =
        jsonRequest(
            "POST",
            "api/v1/workspaces/$workspaceId/stocktakes/${campaign.id}/scans",
            StocktakeScanRequest(
                commandId = UUID.randomUUID().toString(),
                observedCode = token,
                "found",
                expectedCampaignVersion = campaign.version,
                attestation = UUID.randomUUID().toString(),
            ),
        )

    suspend fun updateDisplayName(name: String): User {
        val body = json.encodeToString(mapOf("displayName" to name)).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder()
            .url(resolve("api/v1/me/display-name"))
            .header("accept", "application/json")
            .header("origin", origin.toString().trimEnd('/'))

        csrfToken()?.let { builder.header("x-csrf-token", it) }
        return execute<UserEnvelope>(builder.put(body).build()).user
    }

    suspend fun logout() {
        // A failed server logout is ignored, and the local cookies are cleared regardless.
        runCatching { requestUnit("POST", "api/v1/hosted-auth/logout", "{}") }
        store.clear(origin.toString())
    }

    // True while any stored cookie for this origin is unexpired, not just the session one.
    fun hasSession(): Boolean = store.load(origin.toString()).any { it.expiresAt > System.currentTimeMillis() }

    fun clearSession() {
        store.clear(origin.toString())
    }

    private suspend inline fun <reified T: Any, reified B: Any> jsonRequest(method: String, path: String, body: B): T {
        val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA)
        return request(method, path, requestBody)
    }

    private suspend fun requestUnit(method: String, path: String, body: String) {
        val requestBody = body.toRequestBody(JSON_MEDIA)
        val builder = Request.Builder()
            .url(resolve(path))
            .method(method, requestBody)

        csrfToken()?.let { token -> builder.header("x-csrf-token", token) }
        execute<Unit>(builder.header("accept", "application/json").build())
    }

    private suspend inline fun <reified T: Any> request(
        method: String,
        path: String,
        body: RequestBody?,
        headers: Map<String, String> = emptyMap(),
        timeoutMillis: Long? = null,
    ): T {
        val builder = Request.Builder()
            .url(resolve(path))
            .method(method, body)
        headers.forEach { (key, value) -> builder.header(key, value) }

        // Safe methods never carry the CSRF token from this step.
        if (method !in listOf("GET", "HEAD", "OPTIONS")) {
            csrfToken()?.let { token -> builder.header("x-csrf-token", token) }
        }

        return execute(builder.header("accept", "application/json").build(), timeoutMillis)
    }

    private suspend inline fun <reified T: Any> execute(request: Request, timeoutMillis: Long? = null): T =
        withContext(Dispatchers.IO) {
            // Origin and CSRF are added again here, so every call path gets them. Unsafe methods
            // outside hosted-auth get the token.
            val needsCsrf = request.method !in listOf("GET", "HEAD", "OPTIONS") && !request.url.encodedPath.contains("/api/v1/hosted-auth/")
            val builder = request.newBuilder()
            if (request.header("accept") == null) {
                builder.header("accept", "application/json")
            }
            originHeader()?.let { builder.header("origin", it) }
            if (needsCsrf) {
                csrfToken()?.let { builder.header("x-csrf-token", it) }
            }

            // A per-call timeout builds a derived client. The shared client keeps no call timeout.
            val activeClient = timeoutMillis
                ?.let { client.newBuilder().callTimeout(it, TimeUnit.MILLISECONDS).build() }
                ?: client

            // The body is read in full before the status check so that a failure can still be
            // decoded as an error envelope. Cookies are saved even from failed responses.
            activeClient.newCall(builder.build()).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // Keep the session cookies the server hands back.
                response.headers("set-cookie").forEach { store.save(origin.toString(), it) }

                if (!response.isSuccessful) {
                    // A body that is not an error envelope becomes a generic error, e.g. a 502
                    // gives "Request failed with HTTP 502."
                    val error = runCatching { json.decodeFromString<ApiErrorEnvelope>(body).error }.getOrDefault(
                        ApiError("REQUEST_FAILED", "Request failed with HTTP ${response.code}.", false)
                    )
                    throw ApiErrorException(error)
                }

                // Endpoints without a payload resolve to Unit.
                if (body.isBlank()) {
                    // With a reified T this is a checked cast. A blank body therefore only
                    // succeeds when T is Unit.
                    @Suppress("UNCHECKED_CAST")
                    Unit as T
                } else {
                    json.decodeFromString<T>(body)
                }
            }
        }

    // Splits the query from the path, e.g. "api/v1/workspaces/w/stocktakes?limit=50" becomes path
    // "/api/v1/workspaces/w/stocktakes" and query "limit=50". Any path in the base URL is
    // replaced.
    private fun resolve(path: String): HttpUrl {
        val encodedPath = if (path.startsWith("/")) path else "/$path"
        return origin.newBuilder()
            .encodedPath(encodedPath.substringBefore("?"))
            .encodedQuery(encodedPath.substringAfter("?", missingDelimiterValue = "").takeIf { it.isNotBlank() })
            .build()
    }

    // Only the first cookie named csrf_token is checked. If it has expired, this returns null even
    // when a later one is still valid.
    private fun csrfToken(): String? {
        val now = System.currentTimeMillis()
        return store.load(origin.toString())
            .firstOrNull { cookie -> cookie.name == "csrf_token" }
            ?.takeIf { cookie -> cookie.expiresAt > now }
            ?.value
    }

    private fun originHeader(): String? =
        origin.toString().trimEnd('/').takeIf { it.startsWith("https://") || it.startsWith("http://") }

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
