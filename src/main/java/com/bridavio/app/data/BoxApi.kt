/*
 * Wraps the app's server API: each API method builds an OkHttp request against a validated HTTPS
 * origin, runs it on the IO dispatcher and decodes the JSON reply with a lenient
 * kotlinx.serialization setup. All session traffic goes through one shared client that follows no
 * redirects and whose cookie jar is built from the same origin and SessionStore that csrfToken and
 * hasSession read. State-changing calls attach the CSRF token from that store, and logout and
 * clearSession clear it for the origin. Non-2xx replies become ApiException values built from the
 * server's error object, and several methods branch on their status and code to fall back to a
 * second request shape. Media upload sends either one multipart request or a begin, chunk and
 * complete sequence, chosen by file size and by the routeSmallMedia flag that a workspace-list
 * reply can set. The companion object validates origins, builds the separate client for routed
 * parts and does exact six-decimal quantity arithmetic.
 */
package com.bridavio.app.data

import com.bridavio.app.BuildConfig
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.math.BigInteger
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.BufferedSink

/**
 * The private primary constructor takes the loopback switch and the part client. Only forTest can
 * relax the HTTPS rule or inject a part client; the public constructor always passes false and a
 * fresh newPartClient().
 */
class BoxApi private constructor(
    originValue: String,
    sessionStore: SessionStore,
    clientBuilder: OkHttpClient.Builder,
    allowInsecureLoopback: Boolean,
    // Separate client without logging, retries, or the authenticated cookie stack.
    private val partClient: OkHttpClient
) {
    /**
     * A caller may pass its own builder. It is then given no redirects, the origin cookie jar and
     * logging below, so settings it already holds, such as timeouts or extra interceptors, are
     * kept.
     */
    constructor(
        originValue: String,
        sessionStore: SessionStore,
        clientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
    ) : this(originValue, sessionStore, clientBuilder, false, newPartClient())

    /**
     * Parsed during construction, so an empty, non-HTTPS, credential-bearing or path-bearing
     * server string throws IllegalArgumentException from the constructor. The stored value always
     * has the single path /.
     */
    val origin: HttpUrl = parseOrigin(originValue, allowInsecureLoopback)
    /**
     * Unknown reply fields are ignored when decoding. When encoding, null properties are left out
     * and defaulted properties are written, so request classes' default values always reach the
     * server.
     */
    internal val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private val store: SessionStore = sessionStore
    /**
     * With redirects off, a 3xx reply counts as unsuccessful and reaches apiException rather than
     * being followed. The cookie jar gets the same origin and store that csrfToken and hasSession
     * use.
     */
    internal val client: OkHttpClient = clientBuilder
        .followRedirects(false)
        .followSslRedirects(false)
        .cookieJar(OriginCookieJar(origin, store))
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                // Debug builds log at BASIC, which covers request and response lines only; release
                // builds log nothing.
                level = if (BuildConfig.DEBUG) {
                    HttpLoggingInterceptor.Level.BASIC
                } else {
                    HttpLoggingInterceptor.Level.NONE
                }
                // These names cover the cookie, CSRF token, idempotency and device headers, so
                // their values are hidden whenever headers are logged.
                redactHeader("Cookie")
                redactHeader("Set-Cookie")
                redactHeader("x-csrf-token")
                redactHeader("x-idempotency-key")
                redactHeader("x-device-id")
            }
        )
        .build()

    @Volatile internal var routeSmallMedia = false

    /**
     * Shared path for typed calls. Caller headers are set first, then the CSRF token for any
     * method other than GET, HEAD or OPTIONS when the store has one, then accept. Because header()
     * replaces earlier values, accept overrides any accept the caller passed. A non-null
     * timeoutSeconds becomes a whole-call timeout in execute.
     */
    private suspend inline fun <reified T> request(method: String, path: String, body: RequestBody? = null, headers: Map<String, String> = emptyMap(), timeoutSeconds: Long? = null): T =
        execute(
            Request.Builder().url(resolve(path)).method(method, body).apply {
                headers.forEach { (name, value) -> header(name, value) }
                if (method !in setOf("GET", "HEAD", "OPTIONS")) csrfToken()?.let { header("x-csrf-token", it) }
                header("accept", "application/json")
            }.build(),
            timeoutSeconds,
        )

    /**
     * For calls whose reply data is not needed. The string is sent as a JSON body, and the CSRF
     * token is attached whatever the method. The reply body is read only to build an ApiException
     * on failure.
     */
    private suspend fun requestUnit(method: String, path: String, body: String) {
        executeUnit(
            Request.Builder().url(resolve(path))
                .method(method, body.toRequestBody(JSON_MEDIA))
                .apply {
                    csrfToken()?.let { header("x-csrf-token", it) }
                    header("accept", "application/json")
                }.build(),
        )
    }

    /**
     * A GET with no body and no extra headers, so the CSRF step in request is skipped for it.
     */
    private suspend inline fun <reified T> get(path: String): T = request("GET", path)

    /**
     * post, put and patch encode the body through the reified type B, so B must be serializable.
     * An encoding failure throws before any request is made.
     */
    private suspend inline fun <reified T, reified B> post(path: String, body: B): T =
        request("POST", path, json.encodeToString(body).toRequestBody(JSON_MEDIA))

    private suspend inline fun <reified T, reified B> put(path: String, body: B): T =
        request("PUT", path, json.encodeToString(body).toRequestBody(JSON_MEDIA))

    private suspend inline fun <reified T, reified B> patch(path: String, body: B): T =
        request("PATCH", path, json.encodeToString(body).toRequestBody(JSON_MEDIA))

    /**
     * Runs a prepared request on the IO dispatcher and decodes it as T. When timeoutSeconds is
     * given, a derived client with that call timeout is built for this call; newBuilder keeps the
     * shared pool, cookie jar and interceptors, so only the timeout differs.
     */
    private suspend inline fun <reified T> execute(request: Request, timeoutSeconds: Long? = null): T =
        withContext(Dispatchers.IO) {
            val callTimeout = timeoutSeconds?.let { client.newBuilder().callTimeout(it, TimeUnit.SECONDS).build() }
                ?: client
            callTimeout.newCall(request).execute().use { response ->
                val payload = response.body.string()
                if (!response.isSuccessful) {
                    // Any non-2xx status, including redirects, becomes an ApiException. For
                    // example, a 409 with an error object keeps the server's code, while a 502
                    // HTML page gives code unexpected_response and message Request failed (502).
                    throw apiException(response.code, payload)
                }
                // The workspace list response tells which upload route small media should take.
                if (request.method == "GET" && request.url.toString() == "https://app.server.example/api/v1/workspaces")
                    // Only a GET to that exact fixed URL touches the flag. A header value of v1
                    // sets it true, and any other value or a missing header sets it false, so each
                    // such reply overrides the previous one.
                    routeSmallMedia = response.header("x-box-ai-upload-route") == "v1"
                // A body that does not decode as T is reported as ApiException with the reply's
                // own status, for example 200, and code unexpected_response. Callers therefore see
                // one exception type for both HTTP and format failures.
                runCatching { json.decodeFromString<T>(payload) }
                    .getOrElse { throw ApiException(response.code, "unexpected_response", "Box AI returned an unexpected response") }
            }
        }

    /**
     * Same status handling as execute, without decoding; a successful body is read and discarded.
     */
    private suspend fun executeUnit(request: Request) =
        withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                val payload = response.body.string()
                if (!response.isSuccessful) {
                    throw apiException(response.code, payload)
                }
            }
        }

    /**
     * Returns the raw body bytes for callers that decode them themselves. A malformed JSON reply
     * therefore surfaces from their decoder as a serialization exception, not as an ApiException.
     */
    private suspend fun executeBytes(request: Request): ByteArray =
        withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw apiException(response.code, response.body.string())
                response.body.bytes()
            }
        }

    /**
     * The timeout here is set on the single Call rather than on a derived client. A decode failure
     * becomes IOException with message Invalid server response and the cause attached, unlike the
     * ApiException from execute.
     */
    private suspend fun getEntityTags(request: Request, timeoutSeconds: Long?): EntityTags =
        withContext(Dispatchers.IO) {
            val call = client.newCall(request)
            if (timeoutSeconds != null) call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
            call.execute().use { response ->
                val body = response.body!!.string()
                if (!response.isSuccessful) throw apiException(response.code, body)
                // The workspace list response tells which upload route small media should take.
                if (request.method == "GET" && request.url.toString() == "https://app.server.example/api/v1/workspaces")
                    routeSmallMedia = response.header("x-box-ai-upload-route") == "v1"
                try {
                    json.decodeFromString(EntityTags.serializer(), body)
                } catch (e: SerializationException) {
                    throw IOException("Invalid server response", e)
                }
            }
        }

    /**
     * Same steps as getEntityTags, decoding a CustodyHistory. custodyHistory passes null, so the
     * client's default timeouts apply.
     */
    private suspend fun getCustodyHistory(request: Request, timeoutSeconds: Long?): CustodyHistory =
        withContext(Dispatchers.IO) {
            val call = client.newCall(request)
            if (timeoutSeconds != null) call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
            call.execute().use { response ->
                val body = response.body!!.string()
                if (!response.isSuccessful) throw apiException(response.code, body)
                // The workspace list response tells which upload route small media should take.
                if (request.method == "GET" && request.url.toString() == "https://app.server.example/api/v1/workspaces")
                    routeSmallMedia = response.header("x-box-ai-upload-route") == "v1"
                try {
                    json.decodeFromString(CustodyHistory.serializer(), body)
                } catch (e: SerializationException) {
                    throw IOException("Invalid server response", e)
                }
            }
        }

    /**
     * Same steps again for the reply of exchangeNativeSession. A non-2xx status still raises
     * ApiException, which exchangeNativeSession lets propagate.
     */
    private suspend fun executeNativeSession(request: Request, timeoutSeconds: Long?): NativeSessionOutcome =
        withContext(Dispatchers.IO) {
            val call = client.newCall(request)
            if (timeoutSeconds != null) call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
            call.execute().use { response ->
                val body = response.body!!.string()
                if (!response.isSuccessful) throw apiException(response.code, body)
                // The workspace list response tells which upload route small media should take.
                if (request.method == "GET" && request.url.toString() == "https://app.server.example/api/v1/workspaces")
                    routeSmallMedia = response.header("x-box-ai-upload-route") == "v1"
                try {
                    json.decodeFromString(NativeSessionOutcome.serializer(), body)
                } catch (e: SerializationException) {
                    throw IOException("Invalid server response", e)
                }
            }
        }

    /**
     * Paths are relative, so against the origin's / path, api/v1/me resolves to the origin
     * followed by /api/v1/me. When HttpUrl.resolve returns null, the call fails with
     * IllegalStateException.
     */
    private fun resolve(path: String): HttpUrl =
        origin.resolve(path) ?: throw IllegalStateException("Invalid API path")

    /**
     * Loads the stored cookies for the origin on every call and returns the value of the cookie
     * with exactly this name. When there is no such cookie, callers simply omit the x-csrf-token
     * header.
     */
    private fun csrfToken(): String? =
        store.load(origin.toString()).firstOrNull { it.name == "__Host-box_ai_csrf" }?.value

    /**
     * Expects a body with an error object holding code and message. Unparsable JSON, a missing
     * error object or missing fields fall back to code unexpected_response and message Request
     * failed (status). The status is kept either way, so callers can branch on it.
     */
    private fun apiException(status: Int, payload: String): ApiException {
        val error = runCatching { json.parseToJsonElement(payload).jsonObject["error"]?.jsonObject }.getOrNull()
        return ApiException(
            status = status,
            code = error?.get("code")?.jsonPrimitive?.content ?: "unexpected_response",
            message = error?.get("message")?.jsonPrimitive?.content ?: "Request failed ($status)",
        )
    }

    suspend fun publicConfig(): PublicConfig = get("api/v1/public/config")

    /**
     * The proof is encoded with its explicit serializer, and the POST carries the CSRF token when
     * one is stored.
     */
    internal suspend fun verifyWechatBindingPhone(proof: WechatBindingProof): WechatBindingResult =
        request(
            "POST",
            "api/v1/wechat-identity/phone-verify",
            json.encodeToString(WechatBindingProof.serializer(), proof).toRequestBody(JSON_MEDIA),
        )

    /**
     * Same proof type and handling as verifyWechatBindingPhone, posted to the completion endpoint.
     */
    internal suspend fun completeWechatBinding(proof: WechatBindingProof): WechatBindingResult =
        request(
            "POST",
            "api/v1/wechat-identity/complete",
            json.encodeToString(WechatBindingProof.serializer(), proof).toRequestBody(JSON_MEDIA),
        )

    /**
     * Built without request(), so it carries accept but no CSRF token. executeBytes fetches the
     * body, which is decoded as UserEnvelope on the IO dispatcher, and only its user is returned.
     */
    suspend fun me(): User {
        val request = Request.Builder()
            .url(resolve("api/v1/me"))
            .method("GET", null)
            .header("accept", "application/json")
            .build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<UserEnvelope>(executeBytes(request).decodeToString())
        }.user
    }

    /**
     * Returns only the bound flag of the status reply; HTTP failures arrive as ApiException from
     * executeBytes.
     */
    internal suspend fun wechatAccountStatus(): Boolean {
        val request = Request.Builder()
            .url(resolve("api/v1/wechat-identity/status"))
            .method("GET", null)
            .header("accept", "application/json")
            .build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<WechatAccountStatus>(executeBytes(request).decodeToString())
        }.bound
    }

    /**
     * Starts a step-up with the fixed purpose identity_management, sent as a one-entry JSON
     * object. The reply is the challenge that the caller answers through
     * completeAccountVerification.
     */
    internal suspend fun startAccountVerification(): NativeAccountChallenge {
        val body = json.encodeToString(mapOf("purpose" to "identity_management")).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder()
            .url(resolve("api/v1/hosted-auth/native/step-up"))
            .method("POST", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<NativeAccountChallenge>(executeBytes(request).decodeToString())
        }
    }

    internal suspend fun completeAccountVerification(proof: NativeAccountProof) {
        val body = json.encodeToString(proof).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder()
            .url(resolve("api/v1/hosted-auth/native/step-up/complete"))
            .method("POST", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        val outcome = withContext(Dispatchers.IO) {
            json.decodeFromString<NativeSessionOutcome>(executeBytes(request).decodeToString())
        }
        // Any other outcome, even in a successful HTTP reply, throws IllegalArgumentException with
        // this message, so a normal return means the outcome matched.
        require(outcome.outcome == "identity_management_ready") {
            "The account verification was not accepted."
        }
    }

    /**
     * The body is a one-entry object keyed by kind, for example an email field holding the value
     * when kind is email. contactBindingPath rejects any kind other than phone or email before a
     * request is built.
     */
    internal suspend fun startContactBinding(kind: String, value: String): ContactBindingChallenge {
        val bytes = json.encodeToString(mapOf(kind to value)).encodeToByteArray()
        // Sends the already encoded JSON bytes unchanged.
        val body = object : RequestBody() {
            override fun contentType(): MediaType = JSON_MEDIA

            // Declaring the exact byte count lets OkHttp send a Content-Length header instead of
            // chunked transfer encoding.
            override fun contentLength(): Long = bytes.size.toLong()

            override fun writeTo(sink: BufferedSink) {
                sink.write(bytes)
            }
        }
        val path = contactBindingPath(kind, "code")
        val builder = Request.Builder().url(resolve(path)).method("POST", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<ContactBindingChallenge>(executeBytes(request).decodeToString())
        }
    }

    /**
     * Posts an empty JSON object to the current-code action, for example
     * api/v1/phone-binding/current-code when kind is phone.
     */
    internal suspend fun startCurrentContactVerification(kind: String): CurrentContactChallenge {
        val path = contactBindingPath(kind, "current-code")
        val body = json.encodeToString(emptyMap<String, String>()).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder().url(resolve(path)).method("POST", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<CurrentContactChallenge>(executeBytes(request).decodeToString())
        }
    }

    /**
     * Sends the code through requestUnit, so success returns nothing and a rejected code shows up
     * only as ApiException.
     */
    internal suspend fun verifyCurrentContact(kind: String, proof: ContactCode) {
        val path = contactBindingPath(kind, "current-verify")
        requestUnit("POST", path, json.encodeToString(proof))
    }

    /**
     * Final step of the binding flow, posted to the verify action of the same kind-specific path
     * as startContactBinding.
     */
    internal suspend fun completeContactBinding(kind: String, proof: ContactBindingProof): ContactBindingResult {
        val path = contactBindingPath(kind, "verify")
        val body = json.encodeToString(proof).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder().url(resolve(path)).method("POST", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<ContactBindingResult>(executeBytes(request).decodeToString())
        }
    }

    /**
     * unbind selects the intent value, while the channel is always native.
     */
    internal suspend fun startWechatBinding(unbind: Boolean): WechatBindingChallenge {
        val body = json.encodeToString(
            mapOf("intent" to if (unbind) "unbind" else "bind", "channel" to "native")
        ).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder()
            .url(resolve("api/v1/wechat-identity/start"))
            .method("POST", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<WechatBindingChallenge>(executeBytes(request).decodeToString())
        }
    }

    // Suspending calls that open native sessions, list and create workspaces, handle
    // invitations and family invitations, and the helper that builds contact binding paths.
    private fun contactBindingPath(kind: String, action: String): String {
        // Only phone and email pass; anything else throws IllegalArgumentException. Every contact
        // path therefore has the form api/v1/phone-binding/action or api/v1/email-binding/action.
        require(kind == "phone" || kind == "email")
        return "api/v1/$kind-binding/$action"
    }

    /**
     * Trades the two tokens for a server session: the resource token goes in a bearer header and
     * the profile token in the body. Passing registerTerms switches the intent from sign_in to
     * register and fills the two term fields in order. With null, both fields are null and so left
     * out by the encoder.
     */
    @Throws(IOException::class)
    suspend fun exchangeNativeSession(
        resourceAccessToken: String,
        profileAccessToken: String,
        registerTerms: Pair<String, String>? = null,
    ): NativeSessionOutcome {
        val intent = if (registerTerms == null) "sign_in" else "register"
        val body = json.encodeToString(
            NativeSessionRequest.serializer(),
            NativeSessionRequest(
                profileAccessToken,
                intent,
                registerTerms?.first,
                registerTerms?.second,
            ),
        ).toRequestBody(JSON_MEDIA)
        // This request carries the bearer token and no CSRF header.
        val request = Request.Builder()
            .url(resolve("api/v1/hosted-auth/native/session"))
            .header("accept", "application/json")
            .header("authorization", "Bearer $resourceAccessToken")
            .post(body)
            .build()
        val outcome = withContext(Dispatchers.IO) {
            executeNativeSession(request, null)
        }
        // A 2xx reply with any outcome other than authenticated becomes IOException, so only that
        // outcome returns normally.
        if (outcome.outcome != "authenticated") throw IOException("Box AI did not establish a session")
        return outcome
    }

    /**
     * GET of the workspace list through execute, which is where routeSmallMedia may be updated if
     * the request URL equals the fixed URL checked there. Because the method is GET, the CSRF
     * block below never runs.
     */
    suspend fun workspaces(): List<Workspace> {
        val method = "GET"
        val headers = emptyMap<String, String>()
        val builder = Request.Builder().url(resolve("api/v1/workspaces")).method(method, null)
        for ((name, value) in headers) {
            builder.header(name, value)
        }
        // Only state-changing methods carry the CSRF token.
        if (method !in listOf("GET", "HEAD", "OPTIONS")) {
            csrfToken()?.let { builder.header("x-csrf-token", it) }
        }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            execute<WorkspaceEnvelope>(request)
        }.workspaces
    }

    /**
     * POST with the name wrapped in CreateWorkspaceRequest; request adds the CSRF token.
     */
    suspend fun createWorkspace(name: String): CreatedWorkspace =
        post<CreatedWorkspace, CreateWorkspaceRequest>("api/v1/workspaces", CreateWorkspaceRequest(name))

    /**
     * Same manual GET construction as workspaces, returning the invitations list from its
     * envelope.
     */
    suspend fun pendingInvitations(): List<WorkspaceInvitation> {
        val method = "GET"
        val headers = emptyMap<String, String>()
        val builder = Request.Builder().url(resolve("api/v1/invitations/pending")).method(method, null)
        for ((name, value) in headers) {
            builder.header(name, value)
        }
        // Only state-changing methods carry the CSRF token.
        if (method !in listOf("GET", "HEAD", "OPTIONS")) {
            csrfToken()?.let { builder.header("x-csrf-token", it) }
        }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            execute<WorkspaceInvitations>(request)
        }.invitations
    }

    /**
     * Accepts by invitation id; acceptFamilyInvitation posts to the same path with a token
     * instead.
     */
    suspend fun acceptInvitation(invitationId: String): CreatedWorkspace =
        post<CreatedWorkspace, AcceptWorkspaceInvitation>(
            "api/v1/invitations/accept",
            AcceptWorkspaceInvitation(invitationId),
        )

    /**
     * Sends the token's value in a one-field object and returns the nested invitation, leaving
     * acceptance to acceptFamilyInvitation.
     */
    internal suspend fun previewFamilyInvitation(
        token: FamilyInvitationToken,
    ): FamilyInvitationPreview = post<FamilyInvitationPreviewEnvelope, Map<String, String>>(
        "api/v1/invitations/preview",
        mapOf("token" to token.value),
    ).invitation

    internal suspend fun acceptFamilyInvitation(
        token: FamilyInvitationToken,
    ): WorkspaceReference {
        // Encodes the token with an explicit map serializer into bytes that are sent with a fixed
        // length. Only the workspace from the CreatedWorkspace reply is returned.
        val bytes = json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            mapOf("token" to token.value),
        ).encodeToByteArray()
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = JSON_MEDIA

            override fun contentLength(): Long = bytes.size.toLong()

            override fun writeTo(sink: BufferedSink) {
                sink.write(bytes)
            }
        }
        val method = "POST"
        val headers = emptyMap<String, String>()
        val builder = Request.Builder().url(resolve("api/v1/invitations/accept")).method(method, body)
        for ((name, value) in headers) {
            builder.header(name, value)
        }
        // Only state-changing methods carry the CSRF token.
        if (method !in listOf("GET", "HEAD", "OPTIONS")) {
            csrfToken()?.let { builder.header("x-csrf-token", it) }
        }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            execute<CreatedWorkspace>(request)
        }.workspace
    }

    suspend fun selectWorkspace(id: String) {
      // The body is assembled by hand. Encoding the id as a JSON string adds its quotes and
      // escapes any quote or backslash inside it, so the result is still valid JSON.
      requestUnit("PUT", "api/v1/workspaces/selected", "{\"workspaceId\":${json.encodeToString(id)}}")
    }

    // Family workspaces decide by role; team workspaces ask the server for the effective grants.
    suspend fun canOrganize(workspace: Workspace): Boolean =
      when (workspace.mode) {
        "family" -> workspace.role in setOf("owner", "admin", "member")
        "team" -> get<TeamAccessEnvelope>("api/v1/workspaces/${workspace.id}/team-effective-capabilities")
          .effectiveAccess.grants.any { "mutate_assets" in it.capabilities }
        else -> false
      }

    // Walks every page of organizing targets, rejecting repeated cursors and pages whose
    // canSubmitWithoutLocation flag disagrees with the earlier ones.
    suspend fun organizingTargets(workspaceId: String): OrganizingTargets {
      // Keyed by id in first-seen order. A location repeated on a later page replaces the stored
      // value but keeps its original position.
      val locations = linkedMapOf<String, OrganizingLocation>()
      // Every cursor the server has handed out so far; a repeat would make the paging loop
      // forever.
      val seenCursors = mutableSetOf<String>()
      var cursor: String? = null
      // Null until the first page arrives; after that, each page must report the same value.
      var canSubmitWithoutLocation: Boolean? = null
      while (true) {
        // Each page asks for up to 100 locations, and the cursor parameter is added only from the
        // second page on.
        val builder = resolve("api/v1/workspaces/$workspaceId/organizing-targets").newBuilder()
          .addQueryParameter("limit", "100")
        val current = cursor
        if (current != null) builder.addQueryParameter("cursor", current)
        val url = builder.build()
        val page = execute<OrganizingTargets>(Request.Builder().url(url).get().build())
        // Throws IllegalStateException when a later page flips the flag, for example page one true
        // and page two false, so pages from different permission states are never merged.
        check(canSubmitWithoutLocation == null || canSubmitWithoutLocation == page.canSubmitWithoutLocation) {
          "Organizing access changed. Reload the available locations."
        }
        canSubmitWithoutLocation = page.canSubmitWithoutLocation
        page.locations.forEach { locations[it.id] = it }
        val next = page.nextCursor
        cursor = next
        // The check fails when the set already holds the cursor, for example A, then B, then A
        // again. A null cursor passes and ends the loop on the next line.
        check(next == null || seenCursors.add(next)) { "Invalid organizing location cursor" }
        if (next == null) break
      }
      // The loop always fetches at least one page, so the flag is non-null here; comparing it with
      // true just unwraps it.
      return OrganizingTargets(
        locations.values.toList(),
        canSubmitWithoutLocation = canSubmitWithoutLocation == true,
      )
    }

    /**
     * Query values go through addQueryParameter, which percent-encodes them, so spaces or
     * ampersands in the query stay inside q.
     */
    suspend fun searchInventory(workspaceId: String, query: String, includeArchived: Boolean): InventorySearchResponse {
      val url = resolve("api/v1/workspaces/$workspaceId/search").newBuilder()
        .addQueryParameter("q", query)
        .addQueryParameter("includeArchived", includeArchived.toString())
        .build()
      return execute(Request.Builder().url(url).get().build())
    }

    /**
     * POSTs the query and the archive flag; semanticSearch later reads results for a request id.
     */
    suspend fun scheduleSemanticSearch(
      workspaceId: String,
      query: String,
      includeArchived: Boolean,
    ): SemanticSearchSchedule =
      post(
        "api/v1/workspaces/$workspaceId/search/semantic",
        SemanticSearchRequest(query, includeArchived = includeArchived),
      )

    suspend fun semanticSearch(workspaceId: String, requestId: String): SemanticSearchResponse =
      get("api/v1/workspaces/$workspaceId/search/semantic/$requestId")

    /**
     * Reads one page of up to 50 active or archived entities in a content space. A blank query is
     * omitted and any other is trimmed, so "  lamp " is sent as lamp. Pass the previous page's
     * cursor to continue.
     */
    suspend fun listInventory(
      workspaceId: String,
      contentSpaceId: String,
      query: String = "",
      archived: Boolean = false,
      cursor: String? = null,
    ): InventoryPage {
      // Built from the origin with addPathSegments instead of resolve; the segments are appended
      // after the origin's / path.
      val builder = origin.newBuilder()
        .addPathSegments("api/v1/workspaces/$workspaceId/inventory/entities")
        .addQueryParameter("contentSpaceId", contentSpaceId)
        .addQueryParameter("state", if (archived) "archived" else "active")
        .addQueryParameter("limit", "50")
      if (query.isNotBlank()) builder.addQueryParameter("q", query.trim())
      if (cursor != null) builder.addQueryParameter("cursor", cursor)
      val url = builder.build()
      return execute(Request.Builder().url(url).get().build())
    }

    suspend fun inventory(workspaceId: String, entityId: String): InventoryEntity =
      get("api/v1/workspaces/$workspaceId/inventory/entities/$entityId")

    suspend fun createInventory(workspaceId: String, request: CreateInventoryRequest): InventoryEntity {
      // StockQuantity.valid checks the quantity before any request, so an invalid count throws
      // IllegalArgumentException without contacting the server.
      require(StockQuantity.valid(request.quantity)) { "Invalid inventory count" }
      return post<InventoryMutation, CreateInventoryRequest>(
        "api/v1/workspaces/$workspaceId/inventory/entities",
        request,
      ).entity
    }

    suspend fun updateInventory(
        workspaceId: String,
        entityId: String,
        request: UpdateInventoryRequest,
    ): InventoryEntity =
        patch<InventoryMutation, UpdateInventoryRequest>(
            "api/v1/workspaces/$workspaceId/inventory/entities/$entityId",
            request,
        ).entity

    /**
     * restore chooses the restore action instead of archive. Each call makes a new idempotency key
     * and sends the version held in the given entity as the expected version.
     */
    suspend fun archiveInventory(
        workspaceId: String,
        entity: InventoryEntity,
        restore: Boolean,
    ): InventoryEntity = post<InventoryMutation, VersionRequest>(
        path = "api/v1/workspaces/$workspaceId/inventory/entities/${entity.id}/" + if (restore) "restore" else "archive",
        body = VersionRequest(UUID.randomUUID().toString(), entity.version),
    ).entity

    /**
     * With a destination, the entity goes into that destination's content space with the
     * destination as parent. With null, the content space stays the entity's own and the parent id
     * is null.
     */
    suspend fun moveInventory(
        workspaceId: String,
        entity: InventoryEntity,
        destination: InventoryEntity?,
    ): InventoryEntity = post<InventoryMutation, MoveInventoryRequest>(
        path = "api/v1/workspaces/$workspaceId/inventory/entities/${entity.id}/move",
        body = MoveInventoryRequest(
            idempotencyKey = UUID.randomUUID().toString(),
            expectedVersion = entity.version,
            destinationContentSpaceId = destination?.contentSpaceId ?: entity.contentSpaceId,
            destinationParentId = destination?.id,
        ),
    ).entity

    suspend fun adjustQuantity(
        workspaceId: String,
        entity: InventoryEntity,
        next: String,
        reason: String,
    ): InventoryEntity {
        // The new value is checked against the entity's unit first. The server then receives the
        // signed difference, not the new total: current 2.5 and next 3.25 send 0.750000.
        require(StockQuantity.valid(next, entity.itemDetails?.unit)) { "Invalid inventory quantity" }
        val delta = exactQuantityDelta(entity.quantity, next)
        return post<InventoryMutation, QuantityRequest>(
            path = "api/v1/workspaces/$workspaceId/inventory/entities/${entity.id}/quantity-events",
            body = QuantityRequest(UUID.randomUUID().toString(), entity.version, delta, reason = reason),
        ).entity
    }

    /**
     * Returns the non-archived tags for one content space; the reply is decoded as a bare JSON
     * array.
     */
    suspend fun tags(workspaceId: String, contentSpaceId: String): List<InventoryTag> =
        get<List<InventoryTag>>(
            "api/v1/workspaces/$workspaceId/inventory/tags?contentSpaceId=$contentSpaceId&includeArchived=false",
        )

    /**
     * Current tags of one inventory entity together with their version.
     */
    suspend fun entityTags(workspaceId: String, entityId: String): EntityTags {
        val path = "api/v1/workspaces/$workspaceId/inventory/entities/$entityId/tags"
        // Safe method: no CSRF token is attached.
        val builder = Request.Builder().url(resolve(path)).method("GET", null)
        val request = builder.header("accept", "application/json").build()
        // getEntityTags switches to the IO dispatcher itself. The null timeout keeps the client
        // defaults, and a malformed reply becomes IOException.
        return withContext(Dispatchers.IO) { getEntityTags(request, null) }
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
        // distinct keeps the first occurrence of each id in order, so [a, b, a] is sent as [a, b].
        // A fresh idempotency key goes with every call.
        val body = json.encodeToString(
            SetTagsRequest.serializer(),
            SetTagsRequest(UUID.randomUUID().toString(), current.version, tagIds.distinct()),
        ).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder().url(resolve(path)).method("PUT", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        // The reply is a CatalogMutation wrapper, and only its record is returned.
        return withContext(Dispatchers.IO) { execute<CatalogMutation<EntityTags>>(request) }.record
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
        // The retention query is part of the path, so the single, chunked and fallback requests
        // all carry it.
        val path = "api/v1/workspaces/$workspaceId/media?retention_days=180"
        val size = file.length()
        // With routeSmallMedia false, a 300,000-byte file goes in one request and a 600,000-byte
        // file is chunked. With it true, only empty files skip chunking. A single upload gets one
        // progress call of (0, size) before it starts.
        if (size == 0L || (size <= DIRECT_UPLOAD_BYTES && !routeSmallMedia)) {
            onProgress(0, size)
            return uploadSingle(path, file, mediaType)
        }
        // upload_not_found: the server no longer knows this upload, so the transfer is
        // tried once more; any failure of that second attempt propagates.
        val body = json.encodeToString(
            MapSerializer(String.serializer(), Long.serializer()),
            mapOf("size" to size),
        ).toRequestBody(JSON_MEDIA)
        // Both attempts use the same uploadId and the same begin body.
        return try {
            transfer(path, uploadId, body, onProgress, size, file, mediaType)
        } catch (e: ApiException) {
            // Only the code upload_not_found causes the repeat. Every other ApiException, and any
            // non-API failure, propagates from the first attempt.
            if (e.code != "upload_not_found") throw e
            transfer(path, uploadId, body, onProgress, size, file, mediaType)
        }
    }

    // Sends a file in begin, chunk and complete steps. Each begin and complete request is retried
    // once on timeouts, server errors and I/O failures. When the server rejects the chunked
    // protocol, the file is sent in a single request instead.
    private suspend fun transfer(
        path: String,
        uploadId: String,
        body: RequestBody,
        progress: suspend (Long, Long) -> Unit,
        size: Long,
        file: File,
        mediaType: String,
    ): MediaUpload {
        // The begin step yields the server's position. The inner try retries once, and the outer
        // catch falls back to a single request.
        val position: UploadPosition = try {
            val step = "begin"
            val headers = mutableMapOf("x-box-ai-upload-id" to uploadId, "x-box-ai-upload-step" to step)
            // The route header is added only when the origin string equals one fixed origin.
            if (step == "begin" && origin.toString() == "https://app-host.example/") headers["x-box-ai-upload-route"] = "v1"
            // step is begin here, so the 45-second step timeout applies.
            val timeoutSeconds = if (step == "complete") MOBILE_UPLOAD_COMPLETE_TIMEOUT_SECONDS else MOBILE_UPLOAD_STEP_TIMEOUT_SECONDS
            val method = "POST"
            try {
                val request = Request.Builder().url(resolve(path)).method(method, body).apply {
                    headers.forEach { (name, value) -> header(name, value) }
                    if (method !in listOf("GET", "HEAD", "OPTIONS")) csrfToken()?.let { header("x-csrf-token", it) }
                }.header("accept", "application/json").build()
                withContext(Dispatchers.IO) {
                    val call = client.newCall(request)
                    // Sets a timeout on this Call alone that covers the whole call, from connect
                    // through reading the reply.
                    call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
                    call.execute().use { response ->
                        val text = response.body.string()
                        if (!response.isSuccessful) throw apiException(response.code, text)
                        // A successful reply whose content type is not JSON becomes ApiException
                        // with code unexpected_response and the request URL as its message.
                        if (response.body.contentType()?.subtype?.contains("json") != true) throw ApiException(response.code, "unexpected_response", response.request.url.toString())
                        // A body that fails to decode throws SerializationException, which is not
                        // an IOException, so it skips the retry below and the fallback above.
                        json.decodeFromString<UploadPosition>(text)
                    }
                }
            } catch (e: IOException) {
                // ensureActive rethrows if the coroutine was cancelled, so a cancelled upload
                // never starts the second attempt.
                coroutineContext.ensureActive()
                // API errors such as 400 or 409 propagate unchanged to the outer catch. A 408, any
                // 5xx and plain I/O failures such as timeouts get exactly one more attempt, with a
                // freshly built request and a re-read CSRF token.
                if (e is ApiException && e.status != 408 && e.status !in 500..599) throw e
                val request = Request.Builder().url(resolve(path)).method(method, body).apply {
                    headers.forEach { (name, value) -> header(name, value) }
                    if (method !in listOf("GET", "HEAD", "OPTIONS")) csrfToken()?.let { header("x-csrf-token", it) }
                }.header("accept", "application/json").build()
                withContext(Dispatchers.IO) {
                    val call = client.newCall(request)
                    call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
                    call.execute().use { response ->
                        val text = response.body.string()
                        if (!response.isSuccessful) throw apiException(response.code, text)
                        if (response.body.contentType()?.subtype?.contains("json") != true) throw ApiException(response.code, "unexpected_response", response.request.url.toString())
                        json.decodeFromString<UploadPosition>(text)
                    }
                }
            }
        } catch (e: ApiException) {
            // The fallback runs only for status 400 or 415 with code unexpected_response, meaning
            // the error body had no readable code. A 400 with a server error code still
            // propagates. Progress restarts at zero before the single request.
            if (e.status !in setOf(400, 415) || e.code != "unexpected_response") throw e
            progress(0L, size)
            return uploadSingle(path, file, mediaType)
        }

        // The server position must be usable: a chunk size from 1 to 1,048,576 bytes, an offset
        // between 0 and size, and, unless the upload is already complete, an offset aligned to the
        // chunk size. With chunk size 1,048,576, offset 2,097,152 passes and 500,000 fails.
        if (position.chunkSize !in 1..MOBILE_UPLOAD_CHUNK_BYTES ||
            position.offset !in 0L..size ||
            (position.offset != size && position.offset % position.chunkSize != 0L)
        ) {
            throw IOException("Invalid upload offset")
        }

        // Sends the bytes after the server's offset, one chunk per request.
        withContext(Dispatchers.IO) {
            // The file is opened once, and each chunk is read with seek and readFully, so only one
            // chunk's bytes are held at a time. A file shorter than size makes readFully throw
            // EOFException.
            RandomAccessFile(file, "r").use { input ->
                var offset = position.offset
                progress(offset, size)
                while (offset < size) {
                    // The last chunk takes the remainder. With size 2,500,000 and chunk size
                    // 1,048,576 from offset 0, the chunks are 1,048,576, 1,048,576 and 402,848
                    // bytes.
                    val length = minOf(position.chunkSize.toLong(), size - offset).toInt()
                    val chunk = ByteArray(length)
                    input.seek(offset)
                    input.readFully(chunk)
                    // Each chunk states its starting offset. Chunk requests use the shared client
                    // with its default timeouts and have no retry, so any failure ends the
                    // transfer with ApiException or IOException.
                    val request = Request.Builder().url(resolve(path))
                        .method("POST", chunk.toRequestBody(BINARY_MEDIA))
                        .header("x-box-ai-upload-id", uploadId)
                        .header("x-box-ai-upload-step", "chunk")
                        .header("x-box-ai-upload-offset", offset.toString())
                        .apply { csrfToken()?.let { header("x-csrf-token", it) } }
                        .header("accept", "application/json")
                        .build()
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw apiException(response.code, response.body.string())
                    }
                    offset += length
                    // Progress is reported after each accepted chunk as a cumulative count, ending
                    // at (size, size).
                    progress(offset, size)
                }
            }
        }

        // The complete body describes the one uploaded file by its name, media type and total
        // size.
        val files = JsonArray(listOf(buildJsonObject {
            put("kind", "file")
            put("name", "file")
            put("filename", file.name)
            put("content_type", mediaType)
            put("size", size)
        }))
        val completeBody = json.encodeToString(files).toRequestBody(JSON_MEDIA)
        val step = "complete"
        val headers = mutableMapOf("x-box-ai-upload-id" to uploadId, "x-box-ai-upload-step" to step)
        if (step == "begin" && origin.toString() == "https://app-host.example/") headers["x-box-ai-upload-route"] = "v1"
        // step is complete here, so the 120-second timeout applies.
        val timeoutSeconds = if (step == "complete") MOBILE_UPLOAD_COMPLETE_TIMEOUT_SECONDS else MOBILE_UPLOAD_STEP_TIMEOUT_SECONDS
        val method = "POST"
        return try {
            val request = Request.Builder().url(resolve(path)).method(method, completeBody).apply {
                headers.forEach { (name, value) -> header(name, value) }
                if (method !in listOf("GET", "HEAD", "OPTIONS")) csrfToken()?.let { header("x-csrf-token", it) }
            }.header("accept", "application/json").build()
            withContext(Dispatchers.IO) {
                val call = client.newCall(request)
                call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
                call.execute().use { response ->
                    val text = response.body.string()
                    if (!response.isSuccessful) throw apiException(response.code, text)
                    if (response.body.contentType()?.subtype?.contains("json") != true) throw ApiException(response.code, "unexpected_response", response.request.url.toString())
                    json.decodeFromString<MediaUpload>(text)
                }
            }
        } catch (e: IOException) {
            coroutineContext.ensureActive()
            // The complete step follows the same one-retry rule as begin: cancellation is rethrown
            // and non-retryable API errors propagate. At this point there is no fallback to a
            // single upload.
            if (e is ApiException && e.status != 408 && e.status !in 500..599) throw e
            val request = Request.Builder().url(resolve(path)).method(method, completeBody).apply {
                headers.forEach { (name, value) -> header(name, value) }
                if (method !in listOf("GET", "HEAD", "OPTIONS")) csrfToken()?.let { header("x-csrf-token", it) }
            }.header("accept", "application/json").build()
            withContext(Dispatchers.IO) {
                val call = client.newCall(request)
                call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
                call.execute().use { response ->
                    val text = response.body.string()
                    if (!response.isSuccessful) throw apiException(response.code, text)
                    if (response.body.contentType()?.subtype?.contains("json") != true) throw ApiException(response.code, "unexpected_response", response.request.url.toString())
                    json.decodeFromString<MediaUpload>(text)
                }
            }
        }
    }

    private suspend fun uploadSingle(path: String, file: File, mimeType: String): MediaUpload {
        // Sends the whole file as one multipart form part named file with the caller's media type.
        // A malformed media type string throws IllegalArgumentException from toMediaType before
        // anything is sent.
        val body =
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody(mimeType.toMediaType()))
                .build()
        // request adds the CSRF token and decodes the MediaUpload reply, mapping failures as
        // execute does.
        return request("POST", path, body)
    }

    // Parts go straight to the upload route with the upload ticket, not to the server origin.
    internal fun sendRoutedPart(id: String, offset: Long, ticket: String, body: RequestBody): UploadPosition {
        // A blocking call on the caller's thread through partClient, so the shared client's
        // session cookies and logging do not apply and the ticket is the only credential sent.
        val request = Request.Builder()
            .url("https://upload-route.example/api/v1/upload-parts")
            .header("authorization", "Bearer $ticket")
            .header("x-box-ai-upload-id", id)
            .header("x-box-ai-upload-offset", offset.toString())
            .post(body)
            .build()
        return partClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Any non-2xx status becomes IOException with the code, and a body that does not
                // decode becomes IOException with the cause attached.
                throw IOException("Upload route returned ${response.code}")
            }
            try {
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
        if (step == "begin" && origin.toString() == "https://server.example/") {
            headers["x-box-ai-upload-route"] = "v1"
        }
        offset?.let { headers["x-box-ai-upload-offset"] = it.toString() }
        // Completing an upload may take the server longer than the other steps.
        val timeoutSeconds = if (step == "complete") MOBILE_UPLOAD_COMPLETE_TIMEOUT_SECONDS else MOBILE_UPLOAD_STEP_TIMEOUT_SECONDS
        return request("POST", path, body, headers, timeoutSeconds)
    }

    suspend fun attachments(workspaceId: String, entityId: String): List<InventoryAttachment> =
        get("api/v1/workspaces/$workspaceId/inventory/entities/$entityId/attachments")

    suspend fun attachmentContent(contentUrl: String): ByteArray {
        // Accepts a relative or an absolute content URL. A relative one resolves against the
        // origin, and the parse fallback runs only when that resolution returns null.
        val target = origin.resolve(contentUrl) ?: contentUrl.toHttpUrlOrNull() ?: throw IllegalArgumentException("Invalid attachment URL")
        // A URL on another host, port or scheme throws IllegalArgumentException before the shared
        // client, with its session cookies, fetches anything.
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
        // One token is sent at index 0, so exactly one result with requestIndex 0 is expected.
        // None, several, or one without a target all end in IOException.
        return response.results.singleOrNull { it.requestIndex == 0 }?.target
            ?: throw IOException("The QR label could not be resolved")
    }

    /**
     * Each call gets a fresh idempotency key. A null locationId is left out of the body by the
     * encoder.
     */
    suspend fun createScan(workspaceId: String, locationId: String?): ScanDraft =
        post<ScanEnvelope, CreateScanRequest>(
            "api/v1/workspaces/$workspaceId/scans",
            CreateScanRequest(UUID.randomUUID().toString(), locationId),
        ).scan

    suspend fun addScanInput(
        workspaceId: String,
        scanId: String,
        kind: String,
        text: String? = null,
        mediaId: String? = null,
    ): ScanDraft {
        val path = "api/v1/workspaces/$workspaceId/scans/$scanId/inputs"
        // Each call mints a new idempotencyKey, so calling again for the same input sends a
        // different key rather than repeating the earlier one.
        val request = AppendScanInputRequest(
            idempotencyKey = UUID.randomUUID().toString(),
            kind = kind,
            text = text,
            mediaId = mediaId,
        )
        val body = json.encodeToString(request).toRequestBody(JSON_MEDIA)
        val headers = emptyMap<String, String>()
        val builder = Request.Builder().url(resolve(path)).method("POST", body)
        for ((name, value) in headers) {
            builder.header(name, value)
        }
        // Only state-changing methods carry the CSRF token.
        if ("POST" !in listOf("GET", "HEAD", "OPTIONS")) {
            csrfToken()?.let { builder.header("x-csrf-token", it) }
        }
        val httpRequest = builder.header("accept", "application/json").build()
        val envelope = withContext(Dispatchers.IO) {
            execute<ScanEnvelope>(httpRequest)
        }
        return envelope.scan
    }

    /**
     * The default key is new on each call; passing the same key again sends the same key rather
     * than a new one.
     */
    suspend fun submitScan(
        workspaceId: String,
        scanId: String,
        key: String = UUID.randomUUID().toString(),
    ): ScanDraft {
        val path = "api/v1/workspaces/$workspaceId/scans/$scanId/submit"
        val request = SubmitScanRequest(key)
        val body = json.encodeToString(request).toRequestBody(JSON_MEDIA)
        val headers = emptyMap<String, String>()
        val builder = Request.Builder().url(resolve(path)).method("POST", body)
        for ((name, value) in headers) {
            builder.header(name, value)
        }
        // Only state-changing methods carry the CSRF token.
        if ("POST" !in listOf("GET", "HEAD", "OPTIONS")) {
            csrfToken()?.let { builder.header("x-csrf-token", it) }
        }
        val httpRequest = builder.header("accept", "application/json").build()
        val envelope = withContext(Dispatchers.IO) {
            execute<ScanEnvelope>(httpRequest)
        }
        return envelope.scan
    }

    suspend fun scan(workspaceId: String, scanId: String): ScanDraft {
        val path = "api/v1/workspaces/$workspaceId/scans/$scanId"
        val headers = emptyMap<String, String>()
        val builder = Request.Builder().url(resolve(path)).method("GET", null)
        for ((name, value) in headers) {
            builder.header(name, value)
        }
        // Only state-changing methods carry the CSRF token.
        if ("GET" !in listOf("GET", "HEAD", "OPTIONS")) {
            csrfToken()?.let { builder.header("x-csrf-token", it) }
        }
        val httpRequest = builder.header("accept", "application/json").build()
        val envelope = withContext(Dispatchers.IO) {
            execute<ScanEnvelope>(httpRequest)
        }
        return envelope.scan
    }

    suspend fun activities(workspaceId: String): OrganizingActivityPage {
        // Asks for at most 50 activities and sends no cursor parameter.
        val path = "api/v1/workspaces/$workspaceId/organizing-activities?limit=50"
        val headers = emptyMap<String, String>()
        val builder = Request.Builder().url(resolve(path)).method("GET", null)
        for ((name, value) in headers) {
            builder.header(name, value)
        }
        // Only state-changing methods carry the CSRF token.
        if ("GET" !in listOf("GET", "HEAD", "OPTIONS")) {
            csrfToken()?.let { builder.header("x-csrf-token", it) }
        }
        val httpRequest = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            execute<OrganizingActivityPage>(httpRequest)
        }
    }

    suspend fun startAssistantSession(
        workspaceId: String,
        sessionKey: String,
        title: String,
        firstTurn: CreateAssistantTurnRequest,
    ): AssistantTurn {
        // Tries to create the session and its first turn in one POST. sessionKey is the
        // idempotency key in both attempts, the title is cut to its first 80 characters, and the
        // first turn's selected location is copied onto the session.
        val path = "api/v1/workspaces/${workspaceId}/assistant/sessions"
        val createSessionOnly =
            CreateAssistantSessionRequest(
                idempotencyKey = sessionKey,
                title = title.take(80),
                selectedLocationId = firstTurn.selectedLocationId,
            )

        try {
            val createSessionWithFirstTurn = createSessionOnly.copy(firstTurn = firstTurn)
            val body = json.encodeToString(createSessionWithFirstTurn).toRequestBody(JSON_MEDIA)
            val headers = emptyMap<String, String>()
            val builder = Request.Builder().url(resolve(path)).method("POST", body)
            for ((name, value) in headers) {
                builder.header(name, value)
            }
            if ("POST" !in listOf("GET", "HEAD", "OPTIONS")) {
                csrfToken()?.let { builder.header("x-csrf-token", it) }
            }
            val httpRequest = builder.header("accept", "application/json").build()
            val envelope = withContext(Dispatchers.IO) { execute<AssistantTurnEnvelope>(httpRequest) }
            return envelope.turn
        } catch (error: ApiException) {
            // Only a 400 with code invalid_json falls through to the two-request path; every other
            // failure propagates.
            if (error.status != 400 || error.code != "invalid_json") throw error
        }

        // A 400 invalid_json answer: create the session alone, then post the first turn to it.
        val body = json.encodeToString(createSessionOnly).toRequestBody(JSON_MEDIA)
        val headers = emptyMap<String, String>()
        val builder = Request.Builder().url(resolve(path)).method("POST", body)
        for ((name, value) in headers) {
            builder.header(name, value)
        }
        if ("POST" !in listOf("GET", "HEAD", "OPTIONS")) {
            csrfToken()?.let { builder.header("x-csrf-token", it) }
        }
        val httpRequest = builder.header("accept", "application/json").build()
        // The session id from this reply addresses the first turn, which is posted next.
        val workspace = withContext(Dispatchers.IO) { execute<AssistantSessionEnvelope>(httpRequest) }

        return createAssistantTurn(
            workspaceId = workspaceId,
            sessionId = workspace.session.id,
            request = firstTurn,
        )
    }

    /**
     * Posts one turn to an existing session. startAssistantSession also uses it for the first turn
     * when the combined request is refused.
     */
    suspend fun createAssistantTurn(
        workspaceId: String,
        sessionId: String,
        request: CreateAssistantTurnRequest,
    ): AssistantTurn {
        val path = "api/v1/workspaces/${workspaceId}/assistant/sessions/${sessionId}/turns"
        val body = json.encodeToString(request).toRequestBody(JSON_MEDIA)
        val headers = emptyMap<String, String>()
        val builder = Request.Builder().url(resolve(path)).method("POST", body)
        for ((name, value) in headers) {
            builder.header(name, value)
        }
        if ("POST" !in listOf("GET", "HEAD", "OPTIONS")) {
            csrfToken()?.let { builder.header("x-csrf-token", it) }
        }
        val httpRequest = builder.header("accept", "application/json").build()
        val envelope = withContext(Dispatchers.IO) { execute<AssistantTurnEnvelope>(httpRequest) }
        return envelope.turn
    }

    suspend fun assistantSession(workspaceId: String, sessionId: String): AssistantSession {
      val path = "api/v1/workspaces/$workspaceId/assistant/sessions/$sessionId"
      val headers = emptyMap<String, String>()
      val builder = Request.Builder().url(resolve(path)).method("GET", null)
      for ((name, value) in headers) builder.header(name, value)
      // Only state-changing methods carry the CSRF token.
      if ("GET" !in listOf("GET", "HEAD", "OPTIONS")) {
        csrfToken()?.let { builder.header("x-csrf-token", it) }
      }
      val r = builder.header("accept", "application/json").build()
      val envelope = withContext(Dispatchers.IO) {
        execute<AssistantSessionEnvelope>(r)
      }
      return envelope.session
    }

    suspend fun assistantTurn(workspaceId: String, sessionId: String, turnId: String): AssistantTurn {
      val path = "api/v1/workspaces/$workspaceId/assistant/sessions/$sessionId/turns/$turnId"
      val headers = emptyMap<String, String>()
      val builder = Request.Builder().url(resolve(path)).method("GET", null)
      for ((name, value) in headers) builder.header(name, value)
      // Only state-changing methods carry the CSRF token.
      if ("GET" !in listOf("GET", "HEAD", "OPTIONS")) {
        csrfToken()?.let { builder.header("x-csrf-token", it) }
      }
      val r = builder.header("accept", "application/json").build()
      val envelope = withContext(Dispatchers.IO) {
        execute<AssistantTurnEnvelope>(r)
      }
      return envelope.turn
    }

    /** Get the AI plan for a turn. */
    suspend fun planForTurn(workspaceId: String, turnId: String): AiPlan {
      // The plan is read under the turn's path, not under ai-plans, and is returned from
      // AiPlanEnvelope.
      val path = "api/v1/workspaces/$workspaceId/assistant/turns/$turnId/plan"
      val headers = emptyMap<String, String>()
      val builder = Request.Builder().url(resolve(path)).method("GET", null)
      for ((name, value) in headers) builder.header(name, value)
      // Only state-changing methods carry the CSRF token.
      if ("GET" !in listOf("GET", "HEAD", "OPTIONS")) {
        csrfToken()?.let { builder.header("x-csrf-token", it) }
      }
      val r = builder.header("accept", "application/json").build()
      val envelope = withContext(Dispatchers.IO) {
        execute<AiPlanEnvelope>(r)
      }
      return envelope.plan
    }

    suspend fun confirmAndExecutePlan(
        workspaceId: String,
        plan: AiPlan,
        idempotencyKey: String
    ): ExecutePlanResponse {
        // Sends the plan's version, its target versions and the caller's key to the combined
        // endpoint. Only a 404 with code api_not_found switches to separate confirmation and
        // execution.
        val planPath = "api/v1/workspaces/$workspaceId/ai-plans/${plan.id}"
        try {
            val body = json.encodeToString(
                ConfirmAndExecutePlanRequest(plan.version, plan.targetVersions, idempotencyKey)
            ).toRequestBody(JSON_MEDIA)
            val builder = Request.Builder().url(resolve("$planPath/confirm-and-execute")).method("POST", body)
            csrfToken()?.let { builder.header("x-csrf-token", it) }
            val request = builder.header("accept", "application/json").build()
            return withContext(Dispatchers.IO) { execute<ExecutePlanResponse>(request) }
        } catch (e: ApiException) {
            // Fall back to separate confirmation and execution when the combined endpoint is missing.
            if (e.status != 404 || e.code != "api_not_found") throw e
        }

        // First step of the separate path: confirm with the plan's version alone. Neither request
        // on this path sends an idempotency key.
        val confirmationBody = json.encodeToString(ConfirmationRequest(plan.version)).toRequestBody(JSON_MEDIA)
        val confirmationBuilder = Request.Builder().url(resolve("$planPath/confirmation"))
            .method("POST", confirmationBody)
        csrfToken()?.let { confirmationBuilder.header("x-csrf-token", it) }
        val confirmationRequest = confirmationBuilder.header("accept", "application/json").build()
        val confirmation = withContext(Dispatchers.IO) { execute<ConfirmationResponse>(confirmationRequest) }

        // The confirmed plan must have the same id, be pending_confirmation and target the same
        // versions in any order; otherwise IllegalArgumentException stops it before execution.
        // Targets [v1, v2] against [v2, v1] pass, and [v1] against [v1, v2] fail.
        require(
            confirmation.plan.id == plan.id &&
                confirmation.plan.state == "pending_confirmation" &&
                confirmation.plan.targetVersions.toSet() == plan.targetVersions.toSet()
        ) { "Plan changed before confirmation" }

        // Execution sends the confirmed plan's version and target versions plus the confirmation
        // token, not the values from the caller's plan.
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
        return withContext(Dispatchers.IO) { execute<ExecutePlanResponse>(executeRequest) }
    }

    suspend fun rejectPlan(workspaceId: String, plan: AiPlan): AiPlan {
        val path = "api/v1/workspaces/$workspaceId/ai-plans/${plan.id}/reject"
        // Sends the plan version the caller holds and returns the plan as decoded from the reply.
        val body = json.encodeToString(RejectPlanRequest(plan.version)).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder().url(resolve(path)).method("POST", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) { execute<AiPlanEnvelope>(request) }.plan
    }

    suspend fun actions(workspaceId: String): InventoryActionPage {
        // Asks for up to 100 actions; as a GET it is built without a CSRF token.
        val path = "api/v1/workspaces/$workspaceId/actions?limit=100"
        val request = Request.Builder().url(resolve(path)).method("GET", null)
            .header("accept", "application/json")
            .build()
        return withContext(Dispatchers.IO) { execute<InventoryActionPage>(request) }
    }

    suspend fun undoEligibility(workspaceId: String, actionId: String): UndoEligibility {
        val path = "api/v1/workspaces/$workspaceId/actions/$actionId/undo-eligibility"
        val request = Request.Builder().url(resolve(path)).method("GET", null)
            .header("accept", "application/json")
            .build()
        return withContext(Dispatchers.IO) { execute<UndoEligibility>(request) }
    }

    // A fresh idempotencyKey is made on each call, so calling again sends a new command rather than
    // repeating the same one.
    suspend fun undoAction(workspaceId: String, actionId: String): InventoryEntity =
        jsonRequest<UndoActionResponse, UndoActionRequest>(
            "POST",
            "api/v1/workspaces/$workspaceId/actions/$actionId/undo",
            UndoActionRequest(idempotencyKey = UUID.randomUUID().toString()),
        ).entity

    /**
     * Goes through request with a null body, so GET handling applies and no CSRF token is
     * attached.
     */
    suspend fun notifications(workspaceId: String): NotificationEnvelope =
        request("GET", "api/v1/workspaces/$workspaceId/notifications", null)

    suspend fun markNotificationRead(workspaceId: String, id: String) {
        // Posts an empty JSON object, and the reply body is ignored.
        requestUnit("POST", "api/v1/workspaces/$workspaceId/notifications/$id/read", "{}")
    }

    /**
     * Uses getCustodyHistory, so a malformed reply is IOException rather than ApiException.
     */
    suspend fun custodyHistory(workspaceId: String, assetId: String): CustodyHistory =
        getCustodyHistory(
            Request.Builder().url(resolve("api/v1/workspaces/$workspaceId/assets/$assetId/custody-history"))
                .get().header("accept", "application/json").build(),
            null,
        )

    /**
     * Two separate fresh UUIDs are sent, one as the idempotency key and one as the acknowledgement
     * id. The checkout's asset version is sent as the expected version.
     */
    suspend fun acknowledgeCheckout(workspaceId: String, checkout: CheckoutSummary): AssetVersionResponse =
        jsonRequest(
            "POST",
            "api/v1/workspaces/$workspaceId/checkouts/${checkout.checkoutId}/acknowledgement",
            AcknowledgeCheckoutRequest(
                idempotencyKey = UUID.randomUUID().toString(),
                expectedAssetVersion = checkout.assetVersion,
                acknowledgementId = UUID.randomUUID().toString(),
            ),
        )

    /**
     * Like acknowledgeCheckout, but the checkout's condition is copied into the return and a fresh
     * return id is made.
     */
    suspend fun returnCheckout(workspaceId: String, checkout: CheckoutSummary): AssetVersionResponse =
        jsonRequest(
            "POST",
            "api/v1/workspaces/$workspaceId/checkouts/${checkout.checkoutId}/return",
            ReturnCheckoutRequest(
                idempotencyKey = UUID.randomUUID().toString(),
                condition = checkout.condition,
                expectedAssetVersion = checkout.assetVersion,
                returnId = UUID.randomUUID().toString(),
            ),
        )

    /**
     * Asks for up to 50 stocktakes with no cursor.
     */
    suspend fun stocktakes(workspaceId: String): StocktakePage =
        request("GET", "api/v1/workspaces/$workspaceId/stocktakes?limit=50", null)

    /**
     * Records a found observation for the scanned token against the campaign's version. The
     * observation id and the idempotency key are independent fresh UUIDs.
     */
    suspend fun scanStocktake(
        workspaceId: String,
        campaign: StocktakeCampaign,
        token: String,
    ): StocktakeObservation =
        jsonRequest(
            "POST",
            "api/v1/workspaces/$workspaceId/stocktakes/${campaign.id}/scans",
            StocktakeScanRequest(
                observationId = UUID.randomUUID().toString(),
                token = token,
                "found",
                expectedCampaignVersion = campaign.version,
                idempotencyKey = UUID.randomUUID().toString(),
            ),
        )

    suspend fun updateDisplayName(name: String): User {
        val body = json.encodeToString(mapOf("displayName" to name)).toRequestBody(JSON_MEDIA)
        // Besides the CSRF token, this request sends an origin header equal to the origin without
        // its trailing slash.
        val builder = Request.Builder()
            .url(resolve("api/v1/me/display-name"))
            .header("accept", "application/json")
            .header("origin", origin.toString().trimEnd('/'))

        csrfToken()?.let { builder.header("x-csrf-token", it) }
        // execute switches to the IO dispatcher itself, so no outer withContext is needed here.
        return execute<UserEnvelope>(builder.put(body).build()).user
    }

    suspend fun logout() {
        // A failed server logout is ignored, and the local session for this origin is cleared
        // afterwards in either case.
        runCatching { requestUnit("POST", "api/v1/hosted-auth/logout", "{}") }
        store.clear(origin.toString())
    }

    /**
     * True when any stored cookie for the origin has an expiresAt later than now, in epoch
     * milliseconds; an empty store gives false.
     */
    fun hasSession(): Boolean = store.load(origin.toString()).any { it.expiresAt > System.currentTimeMillis() }

    /**
     * Clears local state only and makes no server call, unlike logout.
     */
    fun clearSession() {
        store.clear(origin.toString())
    }

    /**
     * Encodes the body through its reified type and sends it through request, so any verb other
     * than GET, HEAD or OPTIONS also gets the CSRF token.
     */
    private suspend inline fun <reified T: Any, reified B: Any> jsonRequest(method: String, path: String, body: B): T {
        val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA)
        return request(method, path, requestBody)
    }

    companion object {
        /**
         * No cookies, no redirects, no silent retry on connection failure and a 15-second limit on
         * the whole call. Each BoxApi made by the public constructor gets its own instance.
         */
        private fun newPartClient(): OkHttpClient = OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()

        /**
         * Validates an origin string with the same rules as the constructor, never allowing the
         * loopback exception.
         */
        fun requireOrigin(value: String): HttpUrl = parseOrigin(value, false)

        /**
         * Allows plain http for the three loopback hosts and accepts an injected part client.
         */
        internal fun forTest(
            originValue: String,
            sessionStore: SessionStore,
            clientBuilder: OkHttpClient.Builder = OkHttpClient.Builder(),
            partClient: OkHttpClient = newPartClient(),
        ): BoxApi = BoxApi(
            originValue = originValue,
            sessionStore = sessionStore,
            clientBuilder = clientBuilder,
            allowInsecureLoopback = true,
            partClient = partClient,
        )

        private fun parseOrigin(value: String, allowInsecureLoopback: Boolean): HttpUrl {
            // Whitespace and trailing slashes are removed before parsing, so values with and
            // without a final slash give the same origin. A string OkHttp cannot parse throws the
            // not-configured message.
            val parsed = value.trim().trimEnd('/').toHttpUrlOrNull()
                ?: throw IllegalArgumentException("Box AI server is not configured")
            // Loopback hosts are matched by exact name. They relax only the HTTPS rule, and only
            // when allowInsecureLoopback is set.
            val loopback = parsed.host == "localhost" || parsed.host == "127.0.0.1" || parsed.host == "10.0.2.2"
            require(parsed.scheme == "https" || (allowInsecureLoopback && loopback)) { "Box AI requires HTTPS" }
            require(parsed.username.isEmpty() && parsed.password.isEmpty()) { "Box AI server credentials are not allowed in the URL" }
            // After the trim, a bare host parses with path /, so any extra path segment, query or
            // fragment fails this check.
            require(parsed.encodedPath == "/" && parsed.query == null && parsed.fragment == null) {
                "Box AI server must be an origin"
            }
            // Rebuilt with an explicit / path so that relative API paths resolve beneath it.
            return parsed.newBuilder().encodedPath("/").build()
        }

        /**
         * Converts a decimal string to whole millionths: 2.5 matches whole 2 and fraction 5,
         * padded to 500000, giving 2500000. Leading zeros such as 01, a trailing dot, a sign or
         * more than 6 decimals throw IllegalArgumentException.
         */
        private fun exactQuantityDeltaScaled(value: String): BigInteger {
            val match = Regex("""^(0|[1-9]\d{0,13})(?:\.(\d{1,6}))?$""").matchEntire(value)
                ?: throw IllegalArgumentException("Enter a non-negative quantity with up to 14 whole digits and 6 decimals")
            val whole = match.groupValues[1]
            val fraction = match.groupValues[2].padEnd(6, '0')
            return BigInteger(whole + fraction)
        }

        fun exactQuantityDelta(current: String, next: String): String {
            // Subtracting in millionths with BigInteger avoids any rounding. Current 10 and next
            // 9.999999 give -1 millionth, returned as -0.000001.
            val delta = exactQuantityDeltaScaled(next) - exactQuantityDeltaScaled(current)
            // Equal values throw, even when written differently, such as 1.5 and 1.50.
            require(delta != BigInteger.ZERO) { "Quantity is unchanged" }
            val sign = if (delta.signum() < 0) "-" else ""
            val magnitude = delta.abs()
            val divisor = BigInteger.valueOf(1_000_000)
            val whole = magnitude / divisor
            val fraction = magnitude % divisor
            // padStart keeps leading fractional zeros: a magnitude of 1,000,050 gives whole 1 and
            // fraction 50, formatted as 1.000050.
            return "$sign$whole.${fraction.toString().padStart(6, '0')}"
        }

        /**
         * Maps by case-sensitive prefix: image types become photo, audio types become voice, and
         * anything else, such as video, gives null.
         */
        fun assistantMediaKind(mediaType: String): String? = when {
            mediaType.startsWith("image/") -> "photo"
            mediaType.startsWith("audio/") -> "voice"
            else -> null
        }
        /**
         * 524,288 bytes; files up to this size go in one request unless routeSmallMedia is set.
         */
        private const val DIRECT_UPLOAD_BYTES = 512L * 1024L
        private const val DOMESTIC_ORIGIN = "https://app.example/"
        private const val MAX_UPLOAD_PART_BYTES = 1024 * 1024
        private const val PART_URL = "https://upload.example/api/v1/upload-parts"

        /**
         * Content type for every JSON body this class sends, with UTF-8 declared.
         */
        val JSON_MEDIA: MediaType = "application/json; charset=utf-8".toMediaType()
        /**
         * Content type of the raw chunk bodies in the chunked upload.
         */
        internal val BINARY_MEDIA: MediaType = "application/octet-stream".toMediaType()
        /**
         * Largest chunk size accepted from the begin reply: 1,048,576 bytes.
         */
        private const val MOBILE_UPLOAD_CHUNK_BYTES = 1024 * 1024
        /**
         * Whole-call limit for the begin step of a chunked upload.
         */
        private const val MOBILE_UPLOAD_STEP_TIMEOUT_SECONDS = 45L
        /**
         * Whole-call limit for the complete step.
         */
        private const val MOBILE_UPLOAD_COMPLETE_TIMEOUT_SECONDS = 120L
    }
}
