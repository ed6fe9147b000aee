package com.bridavio.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun BoxApi.getCustodyHistory(request: Request, timeoutSeconds: Long?): CustodyHistory =
    withContext(Dispatchers.IO) {
        val call = client.newCall(request)
        // Null keeps the client default.
        if (timeoutSeconds != null) call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
        call.execute().use { response ->
            val body = response.body!!.string()
            if (!response.isSuccessful) throw apiException(response.code, body)
            // The workspace list response tells which upload route small media should take.
            if (request.method == "GET" && request.url.toString() == "https://app.server.example/api/v1/workspaces")
                // A missing header or any other value sets false; the URL must match exactly, so a
                // query string skips this.
                routeSmallMedia = response.header("x-box-ai-upload-route") == "v1"
            try {
                json.decodeFromString(CustodyHistory.serializer(), body)
            } catch (e: SerializationException) {
                // Callers then see bad JSON and network failures as the same IOException.
                throw IOException("Invalid server response", e)
            }
        }
    }
