package com.bridavio.app.data

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class BoxApi {
    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding, and encodeDefaults
     * writes default values into request bodies.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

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
        val position: UploadPosition = try {
            val step = "begin"
            val headers = mutableMapOf("x-box-ai-upload-id" to uploadId, "x-box-ai-upload-step" to step)
            // The route header is only added when the origin is exactly that host.
            if (step == "begin" && getOrigin().toString() == "https://app-host.example/") headers["x-box-ai-upload-route"] = "v1"
            // Begin requests get 45 seconds and complete requests get 120.
            val timeoutSeconds = if (step == "complete") MOBILE_UPLOAD_COMPLETE_TIMEOUT_SECONDS else MOBILE_UPLOAD_STEP_TIMEOUT_SECONDS
            val method = "POST"
            try {
                val request = Request.Builder().url(resolve(path)).method(method, body).apply {
                    headers.forEach { (name, value) -> header(name, value) }
                    if (method !in listOf("GET", "HEAD", "OPTIONS")) csrfToken()?.let { header("x-csrf-token", it) }
                }.header("accept", "application/json").build()
                withContext(Dispatchers.IO) {
                    val call = client.newCall(request)
                    // This sets a deadline for the whole call, overriding the client default for
                    // this request only.
                    call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
                    call.execute().use { response ->
                        val text = response.body.string()
                        if (!response.isSuccessful) throw apiError(text, response.code)
                        // A successful response without a JSON content type is still treated as an
                        // error.
                        if (response.body.contentType()?.subtype?.contains("json") != true) throw ApiException(response.code, "unexpected_response", response.request.url.toString())
                        json.decodeFromString<UploadPosition>(text)
                    }
                }
            } catch (e: IOException) {
                // Checking for cancellation first keeps a cancelled coroutine from being retried
                // as if it were a network failure.
                coroutineContext.ensureActive()
                // ApiException is caught here as an IOException. Only 408 and 5xx statuses, or
                // plain I/O failures, get the single retry. Any other API error is rethrown at
                // once.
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
                        if (!response.isSuccessful) throw apiError(text, response.code)
                        if (response.body.contentType()?.subtype?.contains("json") != true) throw ApiException(response.code, "unexpected_response", response.request.url.toString())
                        json.decodeFromString<UploadPosition>(text)
                    }
                }
            }
        } catch (e: ApiException) {
            // Only a 400 or 415 whose code is unexpected_response switches to the single-request
            // upload. Progress is reset to zero before that upload starts.
            if (e.status !in setOf(400, 415) || e.code != "unexpected_response") throw e
            progress(0L, size)
            return uploadSingle(path, file, mediaType)
        }

        // Rejects server positions the loop cannot use. With a chunk size of 1048576 and a size of
        // 2500000, offsets 0, 1048576 and 2500000 are accepted, but an offset of 1000 is not.
        if (position.chunkSize !in 1..MOBILE_UPLOAD_CHUNK_BYTES ||
            position.offset !in 0L..size ||
            (position.offset != size && position.offset % position.chunkSize != 0L)
        ) {
            throw IOException("Invalid upload offset")
        }

        // Sends the bytes after the server's offset, one chunk per request.
        withContext(Dispatchers.IO) {
            RandomAccessFile(file, "r").use { input ->
                var offset = position.offset
                // Reporting the server's offset first lets a resumed upload show its real starting
                // point.
                progress(offset, size)
                while (offset < size) {
                    // The last chunk may be shorter. At offset 2097152 of 2500000 it is 402848
                    // bytes. toInt cannot overflow because the length never exceeds chunkSize.
                    val length = minOf(position.chunkSize.toLong(), size - offset).toInt()
                    val chunk = ByteArray(length)
                    // Seeking to the exact offset keeps the bytes read in step with the offset
                    // header the server checks.
                    input.seek(offset)
                    input.readFully(chunk)
                    val request = Request.Builder().url(resolve(path))
                        .method("POST", chunk.toRequestBody("application/octet-stream".toMediaType()))
                        .header("x-box-ai-upload-id", uploadId)
                        .header("x-box-ai-upload-step", "chunk")
                        .header("x-box-ai-upload-offset", offset.toString())
                        .apply { csrfToken()?.let { header("x-csrf-token", it) } }
                        .header("accept", "application/json")
                        .build()
                    // Chunk requests get no retry and no per-call timeout. Any non-2xx response
                    // aborts the whole transfer.
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw apiError(response.body.string(), response.code)
                    }
                    offset += length
                    progress(offset, size)
                }
            }
        }

        // The complete step describes the file as a one-element JSON array under the fixed field
        // name "file".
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
        if (step == "begin" && getOrigin().toString() == "https://app-host.example/") headers["x-box-ai-upload-route"] = "v1"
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
                    if (!response.isSuccessful) throw apiError(text, response.code)
                    if (response.body.contentType()?.subtype?.contains("json") != true) throw ApiException(response.code, "unexpected_response", response.request.url.toString())
                    json.decodeFromString<MediaUpload>(text)
                }
            }
        } catch (e: IOException) {
            coroutineContext.ensureActive()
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
                    if (!response.isSuccessful) throw apiError(text, response.code)
                    if (response.body.contentType()?.subtype?.contains("json") != true) throw ApiException(response.code, "unexpected_response", response.request.url.toString())
                    json.decodeFromString<MediaUpload>(text)
                }
            }
        }
    }

    companion object {
        private val JSON_MEDIA = "application/json".toMediaType()
        /**
         * This is the largest chunk size accepted from the server, 1048576 bytes.
         */
        private const val MOBILE_UPLOAD_CHUNK_BYTES = 1024 * 1024
        private const val MOBILE_UPLOAD_STEP_TIMEOUT_SECONDS = 45L
        private const val MOBILE_UPLOAD_COMPLETE_TIMEOUT_SECONDS = 120L
    }
}
