package com.bridavio.app.data

import com.bridavio.app.BuildConfig
import java.math.BigInteger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

class BoxApi private constructor(
    originValue: String,
    sessionStore: SessionStore,
    clientBuilder: OkHttpClient.Builder,
    allowInsecureLoopback: Boolean,
    partClient: OkHttpClient,
) {
    /**
     * The public constructor never permits insecure loopback origins.
     */
    constructor(
        originValue: String,
        sessionStore: SessionStore,
        clientBuilder: OkHttpClient.Builder = OkHttpClient.Builder(),
    ) : this(originValue, sessionStore, clientBuilder, false, newPartClient())

    private val store: SessionStore = sessionStore
    private val origin: HttpUrl = parseOrigin(originValue, allowInsecureLoopback)
    /**
     * Missing nullable fields decode as null, null fields are omitted when encoding, and default
     * values are always sent.
     */
    internal val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }
    /**
     * Redirects are not followed, so a 3xx response is not successful and surfaces as an
     * ApiException.
     */
    internal val client: OkHttpClient = clientBuilder
        .cookieJar(store)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                level = if (BuildConfig.DEBUG) {
                    HttpLoggingInterceptor.Level.BASIC
                } else {
                    HttpLoggingInterceptor.Level.NONE
                }
                // Header redaction only matters if the logging level is raised; BASIC does not
                // print headers.
                redactHeader("Cookie")
                redactHeader("Set-Cookie")
                redactHeader("x-csrf-token")
                redactHeader("x-idempotency-key")
                redactHeader("x-device-id")
            }
        )
        .build()
    // Separate client without logging, retries, or the authenticated cookie stack.
    private val partClient: OkHttpClient = partClient

    private suspend inline fun <reified T> request(method: String, path: String, body: RequestBody? = null, headers: Map<String, String> = emptyMap(), timeoutSeconds: Long? = null): T =
        execute(
            Request.Builder().url(resolve(path)).method(method, body).apply {
                // Caller headers are applied first. The CSRF and accept headers set below replace
                // any caller value with the same name.
                headers.forEach { (name, value) -> header(name, value) }
                // The CSRF token is sent only on state-changing methods, and only when the cookie
                // exists.
                if (method !in setOf("GET", "HEAD", "OPTIONS")) csrfToken()?.let { header("x-csrf-token", it) }
                header("accept", "application/json")
            }.build(),
            timeoutSeconds,
        )

    private suspend fun requestUnit(method: String, path: String, body: String) {
        executeUnit(
            Request.Builder().url(resolve(path))
                .method(method, body.toRequestBody(JSON_MEDIA))
                .apply {
                    csrfToken()?.let { header("x-csrf-token", it) }
                    header("accept", "application/json")
                }.build(),
        )
    }

    private suspend inline fun <reified T> get(path: String): T = request("GET", path)

    private suspend inline fun <reified T, reified B> post(path: String, body: B): T =
        request("POST", path, json.encodeToString(body).toRequestBody(JSON_MEDIA))

    private suspend inline fun <reified T, reified B> put(path: String, body: B): T =
        request("PUT", path, json.encodeToString(body).toRequestBody(JSON_MEDIA))

    private suspend inline fun <reified T, reified B> patch(path: String, body: B): T =
        request("PATCH", path, json.encodeToString(body).toRequestBody(JSON_MEDIA))

    private suspend inline fun <reified T> execute(request: Request, timeoutSeconds: Long? = null): T =
        withContext(Dispatchers.IO) {
            // A per-call timeout derives a client from the shared one; without a timeout the
            // shared client is used unchanged.
            val callTimeout = timeoutSeconds?.let { client.newBuilder().callTimeout(it, TimeUnit.SECONDS).build() }
                ?: client
            callTimeout.newCall(request).execute().use { response ->
                val payload = response.body.string()
                if (!response.isSuccessful) {
                    throw apiException(response.code, payload)
                }
                // A success body that does not decode as T still throws, carrying the success
                // status code.
                runCatching { json.decodeFromString<T>(payload) }
                    .getOrElse { throw ApiException(response.code, "unexpected_response", "Box AI returned an unexpected response") }
            }
        }

    private suspend fun executeUnit(request: Request) =
        withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                val payload = response.body.string()
                if (!response.isSuccessful) {
                    throw apiException(response.code, payload)
                }
            }
        }

    private suspend fun executeBytes(request: Request): ByteArray =
        withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw apiException(response.code, response.body.string())
                response.body.bytes()
            }
        }

    private fun resolve(path: String): HttpUrl =
        origin.resolve(path) ?: throw IllegalStateException("Invalid API path")

    /**
     * The token is read from the cookie stored for this origin, so it must already have been set
     * by an earlier response.
     */
    private fun csrfToken(): String? =
        store.load(origin.toString()).firstOrNull { it.name == "__Host-box_ai_csrf" }?.value

    private fun apiException(status: Int, payload: String): ApiException {
        // Expects a body shaped {"error":{"code","message"}}. If the body is non-JSON or has
        // another shape, generic values are used instead.
        val error = runCatching { json.parseToJsonElement(payload).jsonObject["error"]?.jsonObject }.getOrNull()
        return ApiException(
            status = status,
            code = error?.get("code")?.jsonPrimitive?.content ?: "unexpected_response",
            message = error?.get("message")?.jsonPrimitive?.content ?: "Request failed ($status)",
        )
    }

    suspend fun publicConfig(): PublicConfig = get("api/v1/public/config")

    internal suspend fun verifyWechatBindingPhone(proof: WechatBindingProof): WechatBindingResult =
        request(
            "POST",
            "api/v1/wechat-identity/phone-verify",
            json.encodeToString(WechatBindingProof.serializer(), proof).toRequestBody(JSON_MEDIA),
        )

    internal suspend fun completeWechatBinding(proof: WechatBindingProof): WechatBindingResult =
        request(
            "POST",
            "api/v1/wechat-identity/complete",
            json.encodeToString(WechatBindingProof.serializer(), proof).toRequestBody(JSON_MEDIA),
        )

    companion object {
        val JSON_MEDIA: MediaType = "application/json".toMediaType()

        // This client sends no cookies, never retries, and gives up after 15 seconds.
        private fun newPartClient(): OkHttpClient = OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()

        fun requireOrigin(value: String): HttpUrl = parseOrigin(value, false)

        internal fun forTest(
            originValue: String,
            sessionStore: SessionStore,
            clientBuilder: OkHttpClient.Builder = OkHttpClient.Builder(),
            partClient: OkHttpClient = newPartClient(),
        ): BoxApi = BoxApi(
            originValue = originValue,
            sessionStore = sessionStore,
            clientBuilder = clientBuilder,
            allowInsecureLoopback = true,
            partClient = partClient,
        )

        private fun parseOrigin(value: String, allowInsecureLoopback: Boolean): HttpUrl {
            val parsed = value.trim().trimEnd('/').toHttpUrlOrNull()
                ?: throw IllegalArgumentException("Box AI server is not configured")
            // Plain HTTP is allowed only for these loopback hosts, and only when
            // allowInsecureLoopback is set, which happens only through forTest.
            val loopback = parsed.host == "localhost" || parsed.host == "127.0.0.1" || parsed.host == "10.0.2.2"
            require(parsed.scheme == "https" || (allowInsecureLoopback && loopback)) { "Box AI requires HTTPS" }
            require(parsed.username.isEmpty() && parsed.password.isEmpty()) { "Box AI server credentials are not allowed in the URL" }
            require(parsed.encodedPath == "/" && parsed.query == null && parsed.fragment == null) {
                "Box AI server must be an origin"
            }
            // The path is pinned to "/" so that relative paths like "api/v1/..." resolve directly
            // under the server root.
            return parsed.newBuilder().encodedPath("/").build()
        }

        private fun exactQuantityDeltaScaled(value: String): BigInteger {
            // Amounts are scaled by 10^6 into exact integers, so "1.5" becomes whole "1" plus
            // fraction "500000", which is 1500000. The pattern rejects signs, leading zeros, more
            // than 14 whole digits and more than 6 decimals.
            val match = Regex("""^(0|[1-9]\d{0,13})(?:\.(\d{1,6}))?$""").matchEntire(value)
                ?: throw IllegalArgumentException("Enter a non-negative quantity with up to 14 whole digits and 6 decimals")
            val whole = match.groupValues[1]
            val fraction = match.groupValues[2].padEnd(6, '0')
            return BigInteger(whole + fraction)
        }

        // Returns next minus current with exactly six decimals. For example, current "2" and next
        // "1.5" give -500000, which is returned as "-0.500000". Equal amounts throw instead of
        // returning a zero delta.
        fun exactQuantityDelta(current: String, next: String): String {
            val delta = exactQuantityDeltaScaled(next) - exactQuantityDeltaScaled(current)
            require(delta != BigInteger.ZERO) { "Quantity is unchanged" }
            val sign = if (delta.signum() < 0) "-" else ""
            val magnitude = delta.abs()
            val divisor = BigInteger.valueOf(1_000_000)
            val whole = magnitude / divisor
            val fraction = magnitude % divisor
            // padStart keeps leading zeros in the fraction, so a magnitude of 5 prints as
            // "0.000005".
            return "$sign$whole.${fraction.toString().padStart(6, '0')}"
        }

        // Media types other than image or audio return null.
        fun assistantMediaKind(mediaType: String): String? = when {
            mediaType.startsWith("image/") -> "photo"
            mediaType.startsWith("audio/") -> "voice"
            else -> null
        }
    }
}
