package com.bridavio.app.data

import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// resolve(path), csrfToken() and the companion's JSON_MEDIA are declared
// with the rest of the class's members.
class BoxApi(
    private val client: OkHttpClient,
    private val json: Json,
) {
    suspend fun addScanInput(
        workspaceId: String,
        scanId: String,
        kind: String,
        text: String,
        mediaId: String?,
    ): ScanDraft {
        val path = "api/v1/workspaces/$workspaceId/scans/$scanId/inputs"
        // Each call mints a new clientInputId, so calling again for the same input sends a
        // different id rather than repeating the earlier one.
        val request = AppendScanInputRequest(
            clientInputId = UUID.randomUUID().toString(),
            inputKind = kind,
            text = text,
            mediaId = mediaId,
        )
        val body = json.encodeToString(request).toRequestBody(JSON_MEDIA)
        // Extra headers go here; they are applied before accept, which header() replaces, so an
        // "accept" entry here would be overwritten.
        val headers = emptyMap<String, String>()
        val builder = Request.Builder().url(resolve(path)).method("POST", body)
        for ((name, value) in headers) {
            builder.header(name, value)
        }
        // Only state-changing methods carry the CSRF token.
        if ("POST" !in listOf("GET", "HEAD", "OPTIONS")) {
            // When csrfToken() returns null the request is still sent, just without the header.
            csrfToken()?.let { builder.header("x-csrf-token", it) }
        }
        val httpRequest = builder.header("accept", "application/json").build()
        val envelope = withContext(Dispatchers.IO) {
            // execute() blocks, hence the IO dispatcher; use closes the response on both paths. A
            // non-2xx status throws IOException carrying only the code, without reading the body.
            client.newCall(httpRequest).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                json.decodeFromString<ScanEnvelope>(response.body!!.string())
            }
        }
        return envelope.scan
    }

    /**
     * The default key is a fresh UUID on every call; a caller retrying a submission must pass the
     * earlier key to send the same value again.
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
            client.newCall(httpRequest).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                json.decodeFromString<ScanEnvelope>(response.body!!.string())
            }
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
            client.newCall(httpRequest).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                json.decodeFromString<ScanEnvelope>(response.body!!.string())
            }
        }
        return envelope.scan
    }

    suspend fun activities(workspaceId: String): OrganizingActivityPage {
        // Asks for at most 50 activities and sends no cursor or offset, so repeated calls request
        // the same slice.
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
            client.newCall(httpRequest).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                json.decodeFromString<OrganizingActivityPage>(response.body!!.string())
            }
        }
    }
}
