package com.bridavio.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class BoxApi(
    private val baseUrl: String,
    private val cookieStore: ToolCookieStore,
    client: OkHttpClient? = null,
) {
    private val json: Json = Json

    suspend fun startAssistantSession(
        workspaceId: String,
        sessionKey: String,
        title: String,
        firstTurn: CreateAssistantTurnRequest,
    ): AssistantTurn {
        val path = "api/v1/workspaces/${workspaceId}/assistant/sessions"
        // The title is cut to its first 80 characters. The session takes selectedLocationId from
        // the first turn, so both the combined and the two-step path create the same session.
        val createSessionOnly =
            CreateAssistantSessionRequest(
                sessionKey = sessionKey,
                title = title.take(80),
                selectedLocationId = firstTurn.selectedLocationId,
            )

        try {
            // The first attempt sends the session and its first turn in one request.
            val createSessionWithFirstTurn = createSessionOnly.copy(firstTurn = firstTurn)
            val body = json.encodeToString(createSessionWithFirstTurn).toRequestBody(JSON_MEDIA)
            val headers = emptyMap<String, String>()
            val builder = Request.Builder().url(resolve(path)).method("POST", body)
            for ((name, value) in headers) {
                builder.header(name, value)
            }
            if ("POST" !in listOf("GET", "HEAD", "OPTIONS")) {
                // The CSRF header is set only when csrfToken() returns a value; otherwise the
                // request goes without it.
                csrfToken()?.let { builder.header("x-csrf-token", it) }
            }
            val httpRequest = builder.header("accept", "application/json").build()
            // execute is run on Dispatchers.IO so the call does not block the caller's thread.
            val envelope = withContext(Dispatchers.IO) { execute<AssistantTurnEnvelope>(httpRequest) }
            return envelope.turn
        } catch (error: ApiException) {
            // Only a 400 whose code is "invalid_json" falls through to the two-step path. Every
            // other error, including other 400s, is rethrown unchanged.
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
        val workspace = withContext(Dispatchers.IO) { execute<AssistantSessionEnvelope>(httpRequest) }

        // If this call fails, the session created above stays without a turn, and the error
        // propagates.
        return createAssistantTurn(
            workspaceId = workspaceId,
            sessionId = workspace.session.id,
            request = firstTurn,
        )
    }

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
}
