package com.bridavio.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.serialization.SerializationException

import okhttp3.Request

fun BoxApi.uploadStepDefault2(request: Request, timeoutSeconds: Long?): UploadPosition {
    val call = client.newCall(request)
    // Null keeps the client's default call timeout.
    if (timeoutSeconds != null) call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
    return call.execute().use { response ->
        val text = response.body.string()
        // The body is read before this check so the error text reaches apiException.
        if (!response.isSuccessful) throw apiException(response.code, text)
        // The workspace listing reports which upload route small media should take
        if (
            request.method == "GET" &&
            request.url.toString() == "https://box.example/api/v1/workspaces"
        ) {
            // A missing header or any value other than "v1" sets this false.
            routeSmallMedia = response.header("x-box-ai-upload-route") == "v1"
        }
        try {
            json.decodeFromString<UploadPosition>(text)
        } catch (error: SerializationException) {
            throw IOException("Invalid server response", error)
        }
    }
}
