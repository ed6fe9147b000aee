package com.bridavio.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class BoxApi(private val base: String, private val http: OkHttpClient) {
  suspend fun assistantSession(workspaceId: String, sessionId: String): AssistantSession {
    val path = "api/v1/workspaces/$workspaceId/assistant/sessions/$sessionId"
    val headers = emptyMap<String, String>()
    val builder = Request.Builder().url(resolve(path)).method("GET", null)
    for ((name, value) in headers) builder.header(name, value)
    // Only state-changing methods carry the CSRF token.
    if ("GET" !in listOf("GET", "HEAD", "OPTIONS")) {
      // The method is fixed to GET, so this branch never runs and no x-csrf-token header is sent.
      csrfToken()?.let { builder.header("x-csrf-token", it) }
    }
    // Set after the loop, so it replaces any accept value supplied through headers.
    val r = builder.header("accept", "application/json").build()
    // execute() blocks, so the call runs on the IO dispatcher rather than the caller's thread.
    val envelope = withContext(Dispatchers.IO) {
      // use closes the response even when the status check or decoding throws.
      http.newCall(r).execute().use {
        // A non-2xx status throws with the HTTP code before the body is read.
        if (!it.isSuccessful) throw BoxApiException(it.code, "assistantSession failed")
        // A missing body is passed on as an empty string, not null.
        j.decodeFromString(AssistantSessionEnvelope.serializer(), it.body?.string().orEmpty())
      }
    }
    // Only the session field of the envelope is returned.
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
      http.newCall(r).execute().use {
        if (!it.isSuccessful) throw BoxApiException(it.code, "assistantTurn failed")
        j.decodeFromString(AssistantTurnEnvelope.serializer(), it.body?.string().orEmpty())
      }
    }
    return envelope.turn
  }

  /** Get the AI plan for a turn. */
  suspend fun planForTurn(workspaceId: String, turnId: String): AiPlan {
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
      http.newCall(r).execute().use { resp ->
        if (!resp.isSuccessful) throw BoxApiException(resp.code, "planForTurn failed")
        j.decodeFromString(AiPlanEnvelope.serializer(), resp.body?.string().orEmpty())
      }
    }
    return envelope.plan
  }

}
