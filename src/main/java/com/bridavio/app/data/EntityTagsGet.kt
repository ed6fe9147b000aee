package com.bridavio.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun BoxApi.getEntityTags(request: Request, timeoutSeconds: Long?): EntityTags =
    withContext(Dispatchers.IO) {
        val call = client.newCall(request)
        // Null keeps the client's timeout.
        if (timeoutSeconds != null) call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
        call.execute().use { response ->
            val body = response.body!!.string()
            // The body is read first so the exception carries the server's error text.
            if (!response.isSuccessful) throw apiException(response.code, body)
            // The workspace list response tells which upload route small media should take.
            if (request.method == "GET" && request.url.toString() == "https://app.server.example/api/v1/workspaces")
                // Runs on every successful call to this exact URL and overwrites the flag each
                // time.
                routeSmallMedia = response.header("x-box-ai-upload-route") == "v1"
            try {
                json.decodeFromString(EntityTags.serializer(), body)
            } catch (e: SerializationException) {
                throw IOException("Invalid server response", e)
            }
        }
    }
