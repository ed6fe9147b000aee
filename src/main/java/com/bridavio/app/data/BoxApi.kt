package com.bridavio.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/**
 * Every client built here disables redirects and scopes cookies to the parsed origin. Only the
 * public constructor below is reachable from outside, and it always passes false for insecure
 * loopback.
 */
class BoxApi private constructor(
    originValue: String,
    sessionStore: SessionStore,
    clientBuilder: OkHttpClient.Builder,
    allowInsecureLoopback: Boolean,
    private val partClient: OkHttpClient
) {
    constructor(
        originValue: String,
        sessionStore: SessionStore,
        clientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
    ) : this(originValue, sessionStore, clientBuilder, false, newPartClient())

    /**
     * Declared before client on purpose. Property initializers run in declaration order, and the
     * cookie jar needs origin and store already set.
     */
    val origin: HttpUrl = parseOrigin(originValue, allowInsecureLoopback)
    /**
     * Extra server fields are ignored, null properties are left out when encoding, and default
     * values are still sent.
     */
    internal val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private val store: SessionStore = sessionStore
    /**
     * A 3xx response is returned as it is rather than followed, so requests and their cookies stay
     * on the origin.
     */
    internal val client: OkHttpClient = clientBuilder
        .followRedirects(false)
        .followSslRedirects(false)
        .cookieJar(OriginCookieJar(origin, store))
        .build()

    /**
     * Volatile so a change made on one thread is seen by requests running on others.
     */
    @Volatile internal var routeSmallMedia = false

    suspend fun me(): User {
        val request = Request.Builder()
            .url(resolve("api/v1/me"))
            .method("GET", null)
            .header("accept", "application/json")
            .build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<UserEnvelope>(executeBytes(request).decodeToString())
        }.user
    }

    internal suspend fun wechatAccountStatus(): Boolean {
        val request = Request.Builder()
            .url(resolve("api/v1/wechat-identity/status"))
            .method("GET", null)
            .header("accept", "application/json")
            .build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<WechatAccountStatus>(executeBytes(request).decodeToString())
        }.bound
    }

    internal suspend fun startAccountVerification(): NativeAccountChallenge {
        val body = json.encodeToString(mapOf("purpose" to "identity_management")).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder()
            .url(resolve("api/v1/hosted-auth/native/step-up"))
            .method("POST", body)
        // The token header is only added when one exists. Without it the request is still sent.
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<NativeAccountChallenge>(executeBytes(request).decodeToString())
        }
    }

    internal suspend fun completeAccountVerification(proof: NativeAccountProof) {
        val body = json.encodeToString(proof).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder()
            .url(resolve("api/v1/hosted-auth/native/step-up/complete"))
            .method("POST", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        val outcome = withContext(Dispatchers.IO) {
            json.decodeFromString<NativeSessionOutcome>(executeBytes(request).decodeToString())
        }
        // A response that decodes but carries any other outcome still counts as a failure and
        // throws IllegalArgumentException.
        require(outcome.outcome == "identity_management_ready") {
            "The account verification was not accepted."
        }
    }

    internal suspend fun startContactBinding(kind: String, value: String): ContactBindingChallenge {
        // The kind becomes the JSON key, so kind "k" and value "v" give {"k":"v"}.
        val bytes = json.encodeToString(mapOf(kind to value)).encodeToByteArray()
        // Sends the already encoded JSON bytes unchanged.
        val body = object : RequestBody() {
            override fun contentType(): MediaType = JSON_MEDIA

            // A known length lets OkHttp send Content-Length instead of chunked encoding. Because
            // the bytes are kept, the body can be written again.
            override fun contentLength(): Long = bytes.size.toLong()

            override fun writeTo(sink: BufferedSink) {
                sink.write(bytes)
            }
        }
        val path = contactBindingPath(kind, "code")
        val builder = Request.Builder().url(resolve(path)).method("POST", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<ContactBindingChallenge>(executeBytes(request).decodeToString())
        }
    }

    internal suspend fun startCurrentContactVerification(kind: String): CurrentContactChallenge {
        val path = contactBindingPath(kind, "current-code")
        // Sends "{}" because OkHttp rejects a POST without a body.
        val body = json.encodeToString(emptyMap<String, String>()).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder().url(resolve(path)).method("POST", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<CurrentContactChallenge>(executeBytes(request).decodeToString())
        }
    }

    internal suspend fun verifyCurrentContact(kind: String, proof: ContactCode) {
        val path = contactBindingPath(kind, "current-verify")
        requestUnit("POST", path, json.encodeToString(proof))
    }

    internal suspend fun completeContactBinding(kind: String, proof: ContactBindingProof): ContactBindingResult {
        val path = contactBindingPath(kind, "verify")
        val body = json.encodeToString(proof).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder().url(resolve(path)).method("POST", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<ContactBindingResult>(executeBytes(request).decodeToString())
        }
    }

    internal suspend fun startWechatBinding(unbind: Boolean): WechatBindingChallenge {
        val body = json.encodeToString(
            mapOf("intent" to if (unbind) "unbind" else "bind", "channel" to "native")
        ).toRequestBody(JSON_MEDIA)
        val builder = Request.Builder()
            .url(resolve("api/v1/wechat-identity/start"))
            .method("POST", body)
        csrfToken()?.let { builder.header("x-csrf-token", it) }
        val request = builder.header("accept", "application/json").build()
        return withContext(Dispatchers.IO) {
            json.decodeFromString<WechatBindingChallenge>(executeBytes(request).decodeToString())
        }
    }

    companion object {
        /**
         * 512 KiB, that is 524288 bytes.
         */
        private const val DIRECT_UPLOAD_BYTES = 512L * 1024L
        private const val DOMESTIC_ORIGIN = "https://app.example/"
        /**
         * 1 MiB, that is 1048576 bytes.
         */
        private const val MAX_UPLOAD_PART_BYTES = 1024 * 1024
        private const val PART_URL = "https://upload.example/api/v1/upload-parts"

        /**
         * The charset matches the UTF-8 bytes produced by encodeToByteArray.
         */
        val JSON_MEDIA: MediaType = "application/json; charset=utf-8".toMediaType()
        internal val BINARY_MEDIA: MediaType = "application/octet-stream".toMediaType()
    }
}
