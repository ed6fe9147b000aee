package com.bridavio.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer
import okhttp3.Request

/**
 * Inline and reified so the serializer for T is resolved from the json module at each call site.
 */
internal suspend inline fun <reified T> BoxApi.execute(request: Request, timeoutSeconds: Long?): T =
    withContext(Dispatchers.IO) {
        val call = client.newCall(request)
        // Null keeps the client timeout.
        if (timeoutSeconds != null) call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
        call.execute().use { response ->
            val body = response.body!!.string()
            if (!response.isSuccessful) throw apiException(response.code, body)
            // The workspace list response tells which upload route small media should take.
            if (request.method == "GET" && request.url.toString() == "https://app.server.example/api/v1/workspaces")
                // The flag is set before decoding, so it changes even if the body then fails to
                // parse.
                routeSmallMedia = response.header("x-box-ai-upload-route") == "v1"
            try {
                json.decodeFromString(json.serializersModule.serializer<T>(), body)
            } catch (e: SerializationException) {
                throw IOException("Invalid server response", e)
            }
        }
    }
