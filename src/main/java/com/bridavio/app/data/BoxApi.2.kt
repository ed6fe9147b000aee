package com.bridavio.app.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

// Suspending calls that open native sessions, list and create workspaces, handle
// invitations and family invitations, and the helper that builds contact binding paths.
class BoxApi {
    private val http = OkHttpClient()
    /**
     * Json.Default rejects unknown keys, so a response with extra fields fails to decode.
     */
    private val json: Json = Json.Default

    private fun contactBindingPath(kind: String, action: String): String {
        // Any other kind throws IllegalArgumentException. For example, ("email", "verify") gives
        // "api/v1/email-binding/verify".
        require(kind == "phone" || kind == "email")
        return "api/v1/$kind-binding/$action"
    }

    /**
     * Network failures, error statuses and a non-authenticated outcome all surface as IOException.
     */
    @Throws(IOException::class)
    suspend fun exchangeNativeSession(
        resourceAccessToken: String,
        profileAccessToken: String,
        registerTerms: Pair<String, String>? = null,
    ): NativeSessionOutcome {
        // Passing terms switches the request from sign-in to registration; the pair's first and
        // second values fill the two terms fields in that order.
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
        val request = Request.Builder()
            .url(resolve("api/v1/hosted-auth/native/session"))
            .header("accept", "application/json")
            .header("authorization", "Bearer $resourceAccessToken")
            .post(body)
            .build()
        // OkHttp's execute blocks, so the call runs on the IO dispatcher rather than the caller's
        // thread.
        val outcome = withContext(Dispatchers.IO) {
            http.execute(request, NativeSessionOutcome.serializer())
        }
        // A successful HTTP status is not enough: any outcome other than "authenticated" is
        // treated as a failure.
        if (outcome.outcome != "authenticated") throw IOException("Box AI did not establish a session")
        return outcome
    }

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
            http.execute(request, WorkspaceEnvelope.serializer())
        }.workspaces
    }

    suspend fun createWorkspace(name: String): CreatedWorkspace =
        post<CreatedWorkspace, CreateWorkspaceRequest>("api/v1/workspaces", CreateWorkspaceRequest(name))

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
            http.execute(request, WorkspaceInvitations.serializer())
        }.invitations
    }

    suspend fun acceptInvitation(invitationId: String): CreatedWorkspace =
        post<CreatedWorkspace, AcceptWorkspaceInvitation>(
            "api/v1/invitations/accept",
            AcceptWorkspaceInvitation(invitationId),
        )

    /**
     * The token is sent in the JSON body, and only the nested invitation is returned.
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
        val bytes = json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            mapOf("token" to token.value),
        ).encodeToByteArray()
        // A fixed-length body lets OkHttp send a Content-Length header instead of chunked
        // encoding.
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
            http.execute(request, CreatedWorkspace.serializer())
        }.workspace
    }

    /**
     * `use` closes the response on every path, including when the status check or decoding throws.
     */
    private inline fun <reified T> OkHttpClient.execute(
        request: Request,
        serializer: KSerializer<T>,
    ): T = newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        // The body is read before the status check, but a failed response surfaces only its status
        // message, and the body text is discarded.
        if (!response.isSuccessful) throw IOException(response.message)
        json.decodeFromString(serializer, text)
    }
}
