package com.bridavio.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Cookie
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import standin.StandInServer

/** Signs [api] in as the server's browser account the way the app does: identity tokens, then the native session exchange. */
internal fun signInSession(server: StandInServer, api: BoxApi, registerTerms: Pair<String, String>? = null): NativeSessionOutcome {
    // Posts the form to /oidc/token with client_id standin-native appended and returns "access
    // refresh" joined by one space. Callers split on that space, which assumes neither token
    // contains one.
    fun token(vararg form: Pair<String, String>): String {
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) }; add("client_id", "standin-native") }.build()
        val text = OkHttpClient().newCall(Request.Builder().url("${server.origin}/oidc/token").post(body).build()).execute().use { it.body.string() }
        val json = Json.parseToJsonElement(text).jsonObject
        return json.getValue("access_token").jsonPrimitive.content + " " + json.getValue("refresh_token").jsonPrimitive.content
    }
    val (resource, refresh) = token("grant_type" to "urn:standin:sign-in", "scope" to "openid offline_access profile session:exchange",
        "resource" to "${server.origin}/api").split(' ')
    // The refresh grant is sent without a resource parameter, and only its access token is kept,
    // as the profile token.
    val profile = token("grant_type" to "refresh_token", "refresh_token" to refresh).substringBefore(' ')
    // A non-null `registerTerms` passes the terms and privacy versions to accept; with null, a 409
    // for an unregistered account reaches the caller.
    return runBlocking { api.exchangeNativeSession(resource, profile, registerTerms) }
}

@RunWith(AndroidJUnit4::class)
class BoxApiRulesTest {
    private val server = StandInServer.shared()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Collects every request that reaches the network during a test; it is appended to under its
     * own monitor.
     */
    private val sent = mutableListOf<Request>()
    /** A client that records what reaches the server and answers requests that [canned] picks with its (status, body) instead. */
    private fun client(canned: (Request) -> Pair<Int, String>? = { null }) = OkHttpClient.Builder()
        .addNetworkInterceptor { chain -> synchronized(sent) { sent += chain.request() }; chain.proceed(chain.request()) }
        .addInterceptor { chain ->
            canned(chain.request())?.let { (status, body) ->
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("Canned")
                    .body(body.toResponseBody(BoxApi.JSON_MEDIA)).build()
            } ?: chain.proceed(chain.request())
        }

    @Before
    fun reset() = server.reset()

    @Test
    fun originMustBeHttpsWithoutPath() {
        // A bare trailing slash and a port are accepted, and the port is kept.
        assertEquals("https://box.example:8443/", BoxApi.requireOrigin("https://box.example:8443/").toString())
        // The input is passed as the assertion message, so a failure names it.
        for (bad in listOf("http://box.example", "https://box.example/api", "https://u:p@box.example", "https://box.example/?q=1", "box")) {
            assertThrows(bad, IllegalArgumentException::class.java) { BoxApi.requireOrigin(bad) }
        }
    }

    @Test
    fun sessionCookiesAreKeptForTheOriginAndCsrfGoesOnUnsafeMethodsOnly() = runBlocking {
        val store = MemorySessionStore()
        val api = BoxApi(server.origin, store, client())
        signInSession(server, api)
        // After sign-in, exactly the two __Host- cookies are stored under the origin's string.
        assertEquals(setOf("__Host-box_ai_session", "__Host-box_ai_csrf"), store.load(api.origin.toString()).map { it.name }.toSet())
        val csrf = store.load(api.origin.toString()).single { it.name == "__Host-box_ai_csrf" }.value
        api.publicConfig()
        api.workspaces()
        api.createWorkspace("Garage")
        val gets = sent.filter { it.method == "GET" }
        val post = sent.single { it.url.encodedPath == "/api/v1/workspaces" && it.method == "POST" }
        // `publicConfig` and `workspaces` are the two GETs, and both send the session cookie
        // without a CSRF header. Only the workspace POST carries x-csrf-token, set to the CSRF
        // cookie's value.
        assertEquals(2, gets.size)
        gets.forEach { assertTrue(it.header("Cookie")!!.contains("__Host-box_ai_session=")); assertNull(it.header("x-csrf-token")) }
        assertEquals(csrf, post.header("x-csrf-token"))
        // The server's logout expires both cookies; nothing is left for the origin.
        api.logout()
        assertFalse(api.hasSession())
    }

    @Test
    fun cookieJarKeepsOnlySameOriginUnexpiredCookies() {
        val origin = "https://localhost:8443/".toHttpUrl()
        val store = MemorySessionStore()
        val jar = OriginCookieJar(origin, store)
        val now = System.currentTimeMillis()
        fun cookie(url: String, text: String) = Cookie.parse(url.toHttpUrl(), text)!!
        // Another port, scheme or host is another origin: not stored, not sent.
        for (other in listOf("https://localhost:9443/", "http://localhost:8443/", "https://127.0.0.1:8443/")) {
            // Each cookie is parsed against its own URL, so Cookie.parse accepts it, and only the
            // jar's origin check keeps it out.
            jar.saveFromResponse(other.toHttpUrl(), listOf(cookie(other, "a=1; Path=/")))
        }
        assertTrue(store.load(origin.toString()).isEmpty())
        jar.saveFromResponse(origin, listOf(cookie("$origin", "s=1; Path=/; Max-Age=60"), cookie("$origin", "old=1; Path=/; Max-Age=60")))
        // The cookies are stored, yet a request to another port gets none of them.
        assertEquals(emptyList<Cookie>(), jar.loadForRequest("https://localhost:9443/api".toHttpUrl()))
        // An expired Set-Cookie removes the stored one; a stored cookie past its expiry is not sent.
        jar.saveFromResponse(origin, listOf(cookie("$origin", "old=; Path=/; Max-Age=0")))
        // After Max-Age=0 removes "old", only "s" is sent for a path below the origin.
        assertEquals(listOf("s"), jar.loadForRequest(origin.resolve("api/v1/me")!!).map { it.name })
        // Rewrites each stored record straight in the store, bypassing the jar, with `expiresAt`
        // set one millisecond before now, so `loadForRequest` must filter on expiry.
        store.save(origin.toString(), store.load(origin.toString()).map { it.copy(expiresAt = now - 1) })
        assertTrue(jar.loadForRequest(origin).isEmpty())
    }

    @Test
    fun keystoreSessionSurvivesARestart() = runBlocking {
        // The store keeps its session in the app context's preferences, which outlive this BoxApi
        // instance.
        val before = BoxApi(server.origin, KeystoreSessionStore(context))
        signInSession(server, before)
        // A new store and client over the same preferences (the app after a restart) reuses the session.
        val after = BoxApi(server.origin, KeystoreSessionStore(context))
        assertTrue(after.hasSession())
        // The restored session works: `me` returns the default user's id, and a POST succeeds.
        assertEquals(server.data.defaultUser.id, after.me().id)
        after.createWorkspace("Attic")
        // Clearing through the old instance removes the shared stored session, so a third fresh
        // store finds none.
        before.clearSession()
        assertFalse(BoxApi(server.origin, KeystoreSessionStore(context)).hasSession())
    }

    @Test
    fun errorsBecomeApiExceptionsWithStatusCodeAndMessage() = runBlocking {
        // Only /api/v1/workspaces gets the canned 200 HTML body; every other request reaches the
        // server.
        val api = BoxApi(server.origin, MemorySessionStore(), client { request -> (200 to "<html/>").takeIf { request.url.encodedPath == "/api/v1/workspaces" } })
        val unauthorized = assertThrows(ApiException::class.java) { runBlocking { api.me() } }
        // Before any sign-in, `me` returns 401, and the server's error code and message are
        // carried over.
        assertEquals(listOf(401, "unauthorized", "Sign in again to continue."), listOf(unauthorized.status, unauthorized.code, unauthorized.message))
        // A body that is not the app server's error shape keeps the status only.
        val other = assertThrows(ApiException::class.java) { runBlocking { api.attachmentContent("/oidc/nothing") } }
        // The token server's 404 body is not in the app's error shape, so the code and message are
        // generic.
        assertEquals(listOf(404, "unexpected_response", "Request failed (404)"), listOf(other.status, other.code, other.message))
        // An account that has not accepted the terms must register: 409 registration_required reaches the caller.
        server.data.browserAccount = server.data.addUser("Nia", email = "nia@example.com", acceptedTerms = false)
        // `signInSession` is called without terms, so the exchange fails with 409
        // registration_required.
        val registration = assertThrows(ApiException::class.java) { signInSession(server, api) }
        assertEquals(409 to "registration_required", registration.status to registration.code)
        // Passing the current terms and privacy versions registers Nia and signs her in.
        signInSession(server, api, server.data.termsVersion to server.data.privacyVersion)
        assertEquals("Nia", api.me().displayName)
        // A success whose body does not decode is no success.
        val undecodable = assertThrows(ApiException::class.java) { runBlocking { api.workspaces() } }
        // The status is 200 from the canned HTML, yet the call throws with unexpected_response.
        assertEquals(200 to "unexpected_response", undecodable.status to undecodable.code)
    }

    @Test
    fun uploadSendsSmallFilesWholeAndLargeOnesInSteps() = runBlocking {
        val api = BoxApi(server.origin, MemorySessionStore(), client())
        signInSession(server, api)
        val ws = server.data.defaultWorkspace.id
        // 256 KiB is 262,144 bytes, so 600,000 bytes go as chunks ending at 262,144, 524,288 and
        // 600,000, the last of 75,712 bytes.
        server.data.uploadChunkBytes = 256 * 1024
        // The bytes follow i mod 251, so misordered or repeated chunks would fail the content
        // check below.
        fun file(size: Int) = File.createTempFile("media", ".jpg").apply { deleteOnExit(); writeBytes(ByteArray(size) { (it % 251).toByte() }) }
        // The 1000-byte file is sent in one request without a step header, which is the leading
        // null in the expected steps.
        val small = api.upload(ws, file(1000), "image/jpeg")
        val big = file(600_000)
        // The callback reports cumulative bytes sent: 0 at begin, then the total after each chunk.
        val progress = mutableListOf<Long>()
        val uploaded = api.upload(ws, big, "image/jpeg") { sent, _ -> progress += sent }
        val steps = sent.filter { it.url.encodedPath.endsWith("/media") }.map { it.header("x-box-ai-upload-step") }
        assertEquals(listOf(null, "begin", "chunk", "chunk", "chunk", "complete"), steps)
        assertEquals(listOf(0L, 262_144L, 524_288L, 600_000L), progress)
        assertEquals(1000L, small.sizeBytes)
        // The server's reassembled media equals the file byte for byte.
        assertTrue(server.data.media.getValue(uploaded.id).bytes.contentEquals(big.readBytes()))
    }

    @Test
    fun uploadFallsBackToOneRequestWhenBeginIsRejected() = runBlocking {
        // A server without the chunked protocol answers begin with 415 unexpected_response.
        val api = BoxApi(server.origin, MemorySessionStore(), client { request ->
            (415 to """{"error":{"code":"unexpected_response","message":"no"}}""").takeIf { request.header("x-box-ai-upload-step") == "begin" }
        })
        signInSession(server, api)
        // 700,000 zero bytes are uploaded with the server's default chunk size.
        val big = File.createTempFile("clip", ".mp4").apply { deleteOnExit(); writeBytes(ByteArray(700_000)) }
        val uploaded = api.upload(server.data.defaultWorkspace.id, big, "video/mp4")
        assertEquals(700_000L to "video/mp4", uploaded.sizeBytes to uploaded.contentType)
        // The rejected begin was answered by the application interceptor and never reached the
        // network, so `sent` holds only the single whole-file request.
        assertEquals(listOf<String?>(null), sent.filter { it.url.encodedPath.endsWith("/media") }.map { it.header("x-box-ai-upload-step") })
    }

    @Test
    fun quantityDeltaIsExactWithSixDecimals() {
        // The delta is next minus current written with exactly six decimals, so 1.5 − 2 gives
        // "-0.500000".
        assertEquals("-0.500000", BoxApi.exactQuantityDelta("2", "1.5"))
        assertEquals("0.000005", BoxApi.exactQuantityDelta("0", "0.000005"))
        // Fourteen integer digits plus six decimals come back exact, with no rounding.
        assertEquals("99999999999999.999999", BoxApi.exactQuantityDelta("0", "99999999999999.999999"))
        // The refused pairs are 3 to "3.0", a negative next value, seven decimals, a leading zero
        // and exponent notation.
        for ((current, next) in listOf("3" to "3.0", "1" to "-1", "1" to "1.0000001", "1" to "01", "1" to "1e3")) {
            assertThrows("$current -> $next", IllegalArgumentException::class.java) { BoxApi.exactQuantityDelta(current, next) }
        }
    }
}
