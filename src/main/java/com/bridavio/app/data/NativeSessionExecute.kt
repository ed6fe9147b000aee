package com.bridavio.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun BoxApi.executeNativeSession(request: Request, timeoutSeconds: Long?): NativeSessionOutcome =
    withContext(Dispatchers.IO) {
        val call = client.newCall(request)
        // Replaces the client's whole-call timeout for this call only.
        if (timeoutSeconds != null) call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
        call.execute().use { response ->
            val body = response.body!!.string()
            if (!response.isSuccessful) throw apiException(response.code, body)
            // The workspace list response tells which upload route small media should take.
            if (request.method == "GET" && request.url.toString() == "https://app.server.example/api/v1/workspaces")
                // A query string or trailing slash breaks the exact string match and leaves the
                // flag unchanged.
                routeSmallMedia = response.header("x-box-ai-upload-route") == "v1"
            try {
                json.decodeFromString(NativeSessionOutcome.serializer(), body)
            } catch (e: SerializationException) {
                // Decoding failures surface like network errors.
                throw IOException("Invalid server response", e)
            }
        }
    }
