/*
 * Drives a native sign-in against an identity server: it builds a PKCE authorization request and
 * walks the server's experience API with redirects disabled. At set steps it asks the caller for a
 * WeChat code, a contact code or consent, then trades the callback code for tokens. Top-level
 * parsers check WeChat authorization URIs and the final redirect-URI callback against the expected
 * state before any value is used. Inside NativeWechatClient, every call goes through request,
 * which suspends on an OkHttp call and returns a Reply whose status, Location and JSON body each
 * step checks. Account-binding methods use a bearer profile token instead of the experience
 * session.
 */
package com.bridavio.app

import com.bridavio.app.data.MemorySessionStore
import com.bridavio.app.data.NativeOAuthConfig
import com.bridavio.app.data.OriginCookieJar
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

fun parseWechatAuthorization(uri: String, expectedState: String): WechatAuthorization {
    require(uri.length <= 4096 && uri.startsWith("wechat://?")) { "Invalid WeChat authorization." }
    val parsed = uri.toUriOrThrow("Invalid WeChat authorization.")
    require(parsed.rawFragment == null && parsed.rawAuthority == null && parsed.rawPath == "") { "Invalid WeChat authorization." }
    val query = uniqueQuery(parsed.rawQuery)
    require(query.keys.all { it == "app_id" || it == "state" || it == "universal_link" }) { "Invalid WeChat authorization." }
    val appId = query["app_id"]
    require(appId != null && Regex("wx[0-9a-f]{16}").matches(appId) && query["state"] == expectedState) { "Invalid WeChat authorization." }
    return WechatAuthorization(appId, expectedState)
}

/**
 * Takes the expected state from the URI's own state parameter and checks that it is 1 to 256
 * printable ASCII characters before running the full check. The state comparison then always
 * matches, but the app_id, key-set and shape checks still apply.
 */
fun parseWechatBindingAuthorization(uri: String): WechatAuthorization {
    require(uri.length <= 4096)
    val state = uniqueQuery(uri.toUriOrThrow("Invalid WeChat authorization.").rawQuery)["state"]
    require(state != null && validProtocolValue(state) && state.length <= 256)
    return parseWechatAuthorization(uri, state)
}

/**
 * Returns the code from the final OAuth redirect only when scheme, raw authority and raw path
 * equal the configured redirect URI exactly and there is no fragment. The query may hold only
 * code, state and iss, with state equal to the one sent and iss equal to the configured issuer. A
 * missing or malformed code raises IOException; every other mismatch raises
 * IllegalArgumentException.
 */
fun nativeWechatCallbackCode(uri: String, oauth: NativeOAuthConfig, state: String): String {
    require(uri.length <= 4096) { "Invalid identity callback." }
    val parsed = uri.toUriOrThrow("Invalid identity callback.")
    val expected = URI(oauth.redirectUri)
    require(
        parsed.scheme == expected.scheme &&
            parsed.rawAuthority == expected.rawAuthority &&
            parsed.rawPath == expected.rawPath &&
            parsed.rawFragment == null
    ) { "Invalid identity callback." }
    val query = uniqueQuery(parsed.rawQuery)
    require(query.keys.all { it == "code" || it == "state" || it == "iss" } && query["state"] == state && query["iss"] == oauth.issuer) {
        "Invalid identity callback."
    }
    return query["code"]?.takeIf(::validProtocolValue) ?: throw java.io.IOException("Identity code was missing.")
}

/**
 * Turns URI syntax errors into IllegalArgumentException, so callers see one exception type
 * carrying their own message.
 */
private fun String.toUriOrThrow(errorMessage: String): URI = try {
    URI(this)
} catch (_: URISyntaxException) {
    throw IllegalArgumentException(errorMessage)
}

/**
 * Splits a raw query on & and the first =, then URL-decodes names and values as UTF-8, so plus
 * becomes a space. A null query, a pair without =, an empty name, or a name repeated after
 * decoding all throw, because put returns the earlier value for a repeat. For example a=1&b= gives
 * {a=1, b=}, while a=1&a=2, a&b=1 and an empty query throw.
 */
private fun uniqueQuery(query: String?): Map<String, String> {
    val parsed = mutableMapOf<String, String>()
    requireNotNull(query) { "Missing authorization parameters." }.split('&').forEach { pair ->
        val parts = pair.split('=', limit = 2)
        require(parts.size == 2 && parts[0].isNotEmpty()) { "Invalid authorization parameters." }
        require(
            parsed.put(
                URLDecoder.decode(parts[0], StandardCharsets.UTF_8.name()),
                URLDecoder.decode(parts[1], StandardCharsets.UTF_8.name()),
            ) == null
        ) { "Duplicate authorization parameter." }
    }
    return parsed
}

// Accepts 1 to 2048 printable ASCII characters without spaces.
fun validProtocolValue(value: String): Boolean = 1 <= value.length && value.length <= 2048 && value.all { it in '!'..'~' }


/**
 * One OkHttp client and one cookie store serve every call on an instance, and authenticate clears
 * that store for endpoint when it ends, so overlapping authenticate runs on one instance would
 * share it.
 */
class NativeWechatClient(
    private val oauth: NativeOAuthConfig,
    builder: OkHttpClient.Builder = OkHttpClient.Builder(),
) {
    /**
     * Base for the experience and account APIs, and the origin that every Location or resume URL
     * must match.
     */
    private val endpoint = oauth.endpoint.toHttpUrl()
    /**
     * Base for the OIDC paths auth, token and token/revocation.
     */
    private val issuer = oauth.issuer.toHttpUrl()
    private val cookies = MemorySessionStore()
    /**
     * Redirects are not followed, so each 303 Location can be checked by redirect,
     * requireExperiencePage and resume. Retries are off, so a POST is not re-sent automatically,
     * and each call is capped at 20 seconds end to end.
     */
    private val client = builder
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(20, TimeUnit.SECONDS)
        .cookieJar(OriginCookieJar(endpoint, cookies))
        .build()

    /**
     * Reads the public sign-in experience and returns the id of the one social connector whose
     * target is wechat and platform Native. A missing socialConnectors field, zero or several
     * matches, or an id outside 1 to 128 letters, digits, _ and - all give null.
     */
    suspend fun connectorId(): String? {
        val sign = request("GET", endpoint("api", ".well-known", "sign-in-exp"), readJson = true)
        val candidates = sign.requireJson("WeChat availability")["socialConnectors"]
            ?.jsonArray
            ?.map { it.jsonObject }
            ?.filter { it.text("target") == "wechat" && it.text("platform") == "Native" }
            ?: return null
        return candidates.singleOrNull()
            ?.text("id")
            ?.takeIf { Regex("[A-Za-z0-9_-]{1,128}").matches(it) }
    }

    /**
     * Full WeChat sign-in in which a first-time WeChat identity may register (see identify).
     * authorize receives the parsed WeChat request and must return the WeChat code; consent runs
     * only if the server shows a consent page.
     */
    suspend fun signIn(
        language: String,
        authorize: suspend (WechatAuthorization) -> String,
        consent: suspend () -> Boolean,
    ): NativeWechatTokens {
        val connectorId = requireWechatConnector()
        return authenticate(language, consent, allowRegistration = true) {
            verifyWechat(connectorId, authorize)
        }
    }

    /**
     * Re-proves the current user with a fresh login and consent, asking for exactly the identities
     * scope, with registration off. With identifier given as type to value (phone or email), the
     * proof is a one-time code from enterCode; otherwise it is WeChat via authorize.
     */
    suspend fun reauthenticate(
        language: String,
        nonce: String,
        additionalScopes: List<String>,
        consent: suspend () -> Boolean,
        authorize: suspend (WechatAuthorization) -> String,
        identifier: Pair<String, String>?,
        enterCode: suspend () -> String,
    ): NativeWechatTokens {
        require(validProtocolValue(nonce) && additionalScopes == listOf("identities")) {
            "Invalid identity management request."
        }
        // The connector is looked up only for the WeChat branch, so connectorId!! below runs only
        // when identifier is null and connectorId was set.
        val connectorId = if (identifier == null) requireWechatConnector() else null
        return authenticate(
            language,
            consent,
            allowRegistration = false,
            nonce = nonce,
            additionalScopes = additionalScopes,
            verify = {
                identifier?.let {
                    verifyContact(it.first, it.second, enterCode)
                } ?: verifyWechat(connectorId!!, authorize)
            },
        )
    }

    /**
     * Runs one sign-in through the experience API, checking each step's status before sending the
     * next. The steps are: authorization redirect, SignIn event, caller's proof, identification,
     * submission, an optional consent hop, callback check and token exchange.
     */
    private suspend fun authenticate(
        language: String,
        consent: suspend () -> Boolean,
        allowRegistration: Boolean,
        nonce: String = randomValue(),
        additionalScopes: List<String> = emptyList(),
        verify: suspend () -> String,
    ): NativeWechatTokens {
        // allowRegistration false (reauthentication) makes the request fresh: prompt login consent
        // with max_age=0.
        val authorization = startAuthorization(language, nonce, additionalScopes, fresh = !allowRegistration)
        try {
            // The auth endpoint must answer 303 pointing at the sign-in experience page for this
            // client ID.
            val login = request("GET", authorization.url)
            login.redirect().requireExperiencePage("sign-in")
            request(
                "PUT",
                endpoint("api", "experience"),
                jsonBody("interactionEvent" to "SignIn"),
                experience = true,
            ).requireStatus(204, "Sign in")
            // verify returns a verification ID from WeChat or contact-code proof, which identify
            // then binds to an account.
            val verificationId = verify()
            identify(verificationId, allowRegistration)
            val submitted = request(
                "POST",
                endpoint("api", "experience", "submit"),
                EMPTY_BODY,
                experience = true,
                readJson = true,
            ).requireJson("Sign in submission")
            // redirectTo is followed one hop. Landing on the redirect URI means no consent step is
            // needed; otherwise the hop must land on the consent page.
            var next = resume(submitted.value("redirectTo"))
            if (!next.startsWith("${oauth.redirectUri}?")) {
                next.requireExperiencePage("consent")
                // Declining throws WechatLoginCancelled before anything is sent to the consent
                // endpoint.
                if (!consent()) throw WechatLoginCancelled()
                next = request(
                    "POST",
                    endpoint("api", "interaction", "consent"),
                    jsonBody(),
                    experience = true,
                    readJson = true,
                ).requireJson("Sign in consent").value("redirectTo").let { resume(it) }
            }
            // The callback must carry the state generated in startAuthorization.
            val code = nativeWechatCallbackCode(next, oauth, authorization.state)
            return exchangeTokens(code, authorization.verifier)
        } finally {
            // Called whether the flow returns or throws, so the next attempt does not reuse this
            // interaction's stored session.
            cookies.clear(endpoint.toString())
        }
    }

    /**
     * Same fresh identities-scope request as reauthenticate, but the login happens in a browser
     * driven by authorize. authorize gets the authorization URL and a checker that turns a
     * callback URI into the code, throwing unless redirect URI, state and issuer match. The code
     * it returns is exchanged with this request's PKCE verifier; no experience API call is made.
     */
    suspend fun browserReauthenticate(
        language: String,
        nonce: String,
        additionalScopes: List<String>,
        authorize: suspend (HttpUrl, (String) -> String) -> String,
    ): NativeWechatTokens {
        require(validProtocolValue(nonce))
        require(additionalScopes == listOf("identities"))
        val authorization = startAuthorization(language, nonce, additionalScopes, fresh = true)
        val code = authorize(authorization.url) { callback ->
            nativeWechatCallbackCode(callback, oauth, authorization.state)
        }
        return exchangeTokens(code, authorization.verifier)
    }

    /**
     * Builds a PKCE S256 authorization URL. verifier and state are each 43-character unpadded
     * base64url strings, and challenge is the base64url SHA-256 of the verifier, also 43
     * characters. With additionalScopes [identities], scope reads openid offline_access profile
     * email phone identities followed by the resource scope. fresh adds prompt login consent and
     * max_age=0, so a live server session is not enough.
     */
    private fun startAuthorization(
        language: String,
        nonce: String,
        additionalScopes: List<String>,
        fresh: Boolean,
    ): Authorization {
        val verifier = randomValue()
        val state = randomValue()
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(StandardCharsets.US_ASCII)))
        val scopes = PROFILE_SCOPES + additionalScopes + oauth.resourceScope
        val requestUrl = oidc("auth").newBuilder()
            .addQueryParameter("client_id", oauth.clientId)
            .addQueryParameter("redirect_uri", oauth.redirectUri)
            .addQueryParameter("response_type", "code")
            .addQueryParameter("code_challenge", challenge)
            .addQueryParameter("code_challenge_method", "S256")
            .addQueryParameter("scope", scopes.joinToString(" "))
            .addQueryParameter("state", state)
            .addQueryParameter("nonce", nonce)
            .addQueryParameter("resource", oauth.resource)
            .addQueryParameter("prompt", if (fresh) "login consent" else "login")
            .apply { if (fresh) addQueryParameter("max_age", "0") }
            .addQueryParameter("ui_locales", language)
            .build()
        return Authorization(requestUrl, verifier, state)
    }

    /**
     * Turns a null from connectorId into an IOException, for flows that cannot proceed without
     * WeChat.
     */
    private suspend fun requireWechatConnector() =
        connectorId() ?: throw IOException("This server has no native WeChat connector.")

    /**
     * Starts a social verification with a per-call random state and lets proof obtain the WeChat
     * code for the parsed authorization. It then submits code and state inside connectorData. The
     * server must echo the same verificationId, or the proof is rejected.
     */
    private suspend fun verifyWechat(
        connectorId: String,
        proof: suspend (WechatAuthorization) -> String,
    ): String {
        val state = randomValue()
        val segments = arrayOf("api", "experience", "verification", "social", connectorId)
        val start = request(
            "POST",
            endpoint(*segments, "authorization-uri"),
            jsonBody("state" to state, "redirectUri" to oauth.redirectUri),
            experience = true,
            readJson = true,
        ).requireJson("WeChat authorization")
        val verificationId = start.value("verificationId")
        // An authorizationUri that lacks this call's state or a well-formed app_id is rejected
        // before the caller sees it.
        val authorization = parseWechatAuthorization(start.value("authorizationUri"), state)
        val code = proof(authorization)
        require(validProtocolValue(code)) { "Invalid WeChat authorization code." }
        val result = request(
            "POST",
            endpoint(*segments, "verify"),
            buildJsonObject {
                put("verificationId", verificationId)
                put("connectorData", buildJsonObject {
                    put("code", code)
                    put("state", state)
                })
            }.toString().toRequestBody(JSON_MEDIA),
            experience = true,
            readJson = true,
        ).requireJson("WeChat verification")
        require(result.value("verificationId") == verificationId) { "Invalid WeChat verification." }
        return verificationId
    }

    /**
     * Sends a one-time code to the given phone or email inside the current SignIn interaction,
     * then asks enterCode for it. type must be phone or email and value non-blank and at most 320
     * characters. The verify reply must echo the issued verificationId.
     */
    private suspend fun verifyContact(
        type: String,
        value: String,
        enterCode: suspend () -> String,
    ): String {
        require(type in setOf("phone", "email") && value.isNotBlank() && value.length <= 320)
        val identifier = buildJsonObject {
            put("type", type)
            put("value", value)
        }
        val segments = arrayOf("api", "experience", "verification", "verification-code")
        val sent = request(
            "POST",
            endpoint(*segments),
            buildJsonObject {
                put("interactionEvent", "SignIn")
                put("identifier", identifier)
            }.toString().toRequestBody(JSON_MEDIA),
            experience = true,
            readJson = true,
        ).requireJson("Current account verification code")
        val verificationId = sent.value("verificationId")
        val checked = request(
            "POST",
            endpoint(*segments, "verify"),
            buildJsonObject {
                put("verificationId", verificationId)
                put("identifier", identifier)
                // enterCode runs only after the send call succeeded, while the verify body is
                // being built.
                put("code", enterCode())
            }.toString().toRequestBody(JSON_MEDIA),
            experience = true,
            readJson = true,
        ).requireJson("Current account verification")
        require(checked.value("verificationId") == verificationId) {
            "Invalid current account verification."
        }
        return verificationId
    }

    /**
     * Account-API form of the WeChat proof, authorized by profileToken rather than the experience
     * session. The start call must return 201. Verify sends the code with the redirect URI instead
     * of state and must echo verificationRecordId, which becomes the wechatProof for
     * addWechatToEmailAccount.
     */
    suspend fun accountWechatProof(
        profileToken: String,
        authorize: suspend (WechatAuthorization) -> String,
    ): String {
        val connectorId = requireWechatConnector()
        val state = randomValue()
        val segments = arrayOf("api", "verifications", "social")
        val start = request(
            "POST",
            endpoint(*segments),
            accountJsonBody(
                "connectorId" to connectorId,
                "state" to state,
                "redirectUri" to oauth.redirectUri,
            ),
            readJson = true,
            accessToken = profileToken,
        ).requireJson("WeChat account authorization", expected = 201)
        val verificationRecordId = start.value("verificationRecordId")
        val authorization = parseWechatAuthorization(start.value("authorizationUri"), state)
        val code = authorize(authorization)
        require(validProtocolValue(code)) { "Invalid WeChat authorization code." }
        val result = request(
            "POST",
            endpoint(*segments, "verify"),
            buildJsonObject {
                put("verificationRecordId", verificationRecordId)
                put("connectorData", buildJsonObject {
                    put("code", code)
                    put("redirectUri", oauth.redirectUri)
                })
            }.accountJsonBody(),
            readJson = true,
            accessToken = profileToken,
        ).requireJson("WeChat account verification")
        require(result.value("verificationRecordId") == verificationRecordId) {
            "Invalid WeChat account verification."
        }
        return verificationRecordId
    }

    /**
     * Reads the signed-in account's login methods. identities must be a JSON object, and
     * wechatBound only reflects whether it has a wechat key. primaryPhone and primaryEmail may be
     * JSON null, giving null; an absent, non-string, blank or over-320-character value throws.
     */
    suspend fun accountMethods(profileToken: String): VerifiedAccountMethods {
        val account = request(
            "GET",
            endpoint("api", "my-account"),
            readJson = true,
            accessToken = profileToken,
        ).requireJson("Account login methods")
        val identities = account["identities"] as? JsonObject
            ?: throw IOException("The identity server did not verify the linked accounts.")
        return VerifiedAccountMethods(
            phone = account.verifiedContact("primaryPhone"),
            email = account.verifiedContact("primaryEmail"),
            wechatBound = identities.containsKey("wechat"),
        )
    }

    /**
     * Proves control of email through the account API: it requests a code (201 expected), reads it
     * from enterCode and verifies it. The verify body sends the record ID as verificationId, while
     * the reply must echo it as verificationRecordId. The result is the currentProof for
     * addWechatToEmailAccount.
     */
    suspend fun accountEmailProof(
        profileToken: String,
        email: String,
        enterCode: suspend () -> String,
    ): String {
        val identifier = buildJsonObject {
            put("type", "email")
            put("value", email)
        }
        val segments = arrayOf("api", "verifications", "verification-code")
        val sent = request(
            "POST",
            endpoint(*segments),
            buildJsonObject { put("identifier", identifier) }.accountJsonBody(),
            readJson = true,
            accessToken = profileToken,
        ).requireJson("Current email verification code", expected = 201)
        val verificationRecordId = sent.value("verificationRecordId")
        val checked = request(
            "POST",
            endpoint(*segments, "verify"),
            buildJsonObject {
                put("identifier", identifier)
                put("verificationId", verificationRecordId)
                put("code", enterCode())
            }.accountJsonBody(),
            readJson = true,
            accessToken = profileToken,
        ).requireJson("Current email verification")
        require(checked.value("verificationRecordId") == verificationRecordId) {
            "Invalid current email verification."
        }
        return verificationRecordId
    }

    /**
     * Links WeChat to the account. The aster-verification-id header carries accountEmailProof's
     * record ID and the body carries accountWechatProof's record ID, both obtained with the same
     * profileToken; only 204 counts as success.
     */
    suspend fun addWechatToEmailAccount(
        profileToken: String,
        currentProof: String,
        wechatProof: String,
    ) {
        request(
            "POST",
            endpoint("api", "my-account", "identities"),
            accountJsonBody("newIdentifierVerificationRecordId" to wechatProof),
            accessToken = profileToken,
            accountProof = currentProof,
        ).requireStatus(204, "WeChat account binding")
    }

    /**
     * Binds the verification to an account. If registration is allowed and the server answers 404
     * user.identity_not_exist, it switches the interaction to Register and retries with the same
     * body. A 403 on the switch or 422 user.missing_profile on the retry raises
     * WechatRegistrationUnavailable, and the retry must return 204 or 201. Every other case needs
     * 204 on the first try.
     */
    private suspend fun identify(verificationId: String, allowRegistration: Boolean) {
        val url = endpoint("api", "experience", "identification")
        val body = jsonBody("verificationId" to verificationId)
        val identification = request("POST", url, body, experience = true, readJson = true)
        if (!allowRegistration || !identification.hasError(404, "user.identity_not_exist")) {
            identification.requireStatus(204, "Account identification")
            return
        }

        val interaction = request(
            "PUT",
            endpoint("api", "experience", "interaction-event"),
            jsonBody("interactionEvent" to "Register"),
            experience = true,
            readJson = true,
        )
        if (interaction.status == 403) throw WechatRegistrationUnavailable()
        interaction.requireStatus(204, "WeChat registration")
        val retry = request("POST", url, body, experience = true, readJson = true)
        if (retry.hasError(422, "user.missing_profile")) throw WechatRegistrationUnavailable()
        if (retry.status != 204) retry.requireStatus(201, "WeChat registration")
    }

    /**
     * Trades the code for subject tokens, then uses their refresh token to get a resource-scoped
     * access token. The refresh token is required; id_token is optional. The second grant may
     * rotate the refresh token, and the revoke lambda reads subjectRefresh when invoked, so it
     * revokes the latest one.
     */
    private suspend fun exchangeTokens(code: String, verifier: String): NativeWechatTokens {
        val identity = token(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to oauth.redirectUri,
            "code_verifier" to verifier,
        )
        var subjectRefresh = identity.value("refresh_token", maxLength = 8192)
        try {
            val rawSubject = identity.value("access_token", maxLength = 8192)
            // text gives null for an absent or non-string id_token, so only a present string is
            // length-checked.
            val idToken = if (identity.text("id_token") != null) {
                identity.value("id_token", maxLength = 8192)
            } else {
                null
            }
            val resource = token(
                "grant_type" to "refresh_token",
                "refresh_token" to subjectRefresh,
                "resource" to oauth.resource,
                "scope" to oauth.resourceScope,
            )
            // If the resource grant throws, the catch revokes the first refresh token; once this
            // line runs, the rotated token is the one revoked.
            subjectRefresh = resource.value("refresh_token", maxLength = 8192)
            val rawResource = resource.value("access_token", maxLength = 8192)
            // Equal tokens would mean the resource grant gave no distinct resource token.
            require(rawResource != rawSubject) { "The identity server returned invalid token roles." }
            return NativeWechatTokens(
                rawResource,
                rawSubject,
                idToken,
                { revoke(subjectRefresh) },
            )
        } catch (error: Exception) {
            // Best-effort revocation of the issued refresh token; its own failure is ignored.
            withContext(NonCancellable) {
                withTimeoutOrNull(3_000L) { runCatching { revoke(subjectRefresh) } }
            }
            // The original error, including coroutine cancellation, is rethrown; NonCancellable
            // lets the revocation call run even in a cancelled coroutine.
            throw error
        }
    }

    /**
     * Revokes a refresh token at the issuer's token/revocation endpoint; anything but 200 throws.
     */
    private suspend fun revoke(refreshToken: String) {
        request(
            "POST",
            oidc("token", "revocation"),
            form(
                "client_id" to oauth.clientId,
                "token" to refreshToken,
                "token_type_hint" to "refresh_token",
            ),
        ).requireStatus(200, "Identity sign out")
    }

    /**
     * Posts a token-endpoint form with client_id first. token_type must be Bearer in any letter
     * case, and an absent token_type fails because a null string equals only null.
     */
    private suspend fun token(vararg fields: Pair<String, String>): JsonObject {
        val values = form("client_id" to oauth.clientId, *fields)
        val json = request("POST", oidc("token"), values, readJson = true).requireJson("Identity token exchange")
        require(json.text("token_type").equals("Bearer", true)) { "Invalid identity token type." }
        return json
    }

    /**
     * Follows one server-issued resume URL and returns its 303 Location. The URL must be on the
     * endpoint's origin and exactly one segment below the auth path, with no query. If the auth
     * path is /oidc/auth, /oidc/auth/Ab_1 passes, but /oidc/auth/a/b and /oidc/auth/x?y=1 fail.
     */
    private suspend fun resume(value: String): String {
        val url = value.trustedIdentityUrl()
        val identity = oidc("auth")
        require(
            url.encodedPath.startsWith("${identity.encodedPath}/") &&
                url.pathSegments.size == identity.pathSegments.size + 1 &&
                Regex("[A-Za-z0-9_-]{1,128}").matches(url.pathSegments.last()) &&
                url.query == null,
        ) { "Invalid identity resume URL." }
        return request("GET", url).redirect()
    }

    /**
     * The path must be the page under the endpoint path or at the root, such as /sign-in, and the
     * query must be exactly one app_id equal to the client ID.
     */
    private fun String.requireExperiencePage(page: String) {
        val url = trustedIdentityUrl()
        require(
            (url.encodedPath == endpoint(page).encodedPath ||
                url.encodedPath == "/$page") &&
                url.queryParameterNames == setOf("app_id") &&
                url.queryParameterValues("app_id") == listOf(oauth.clientId),
        ) { "Invalid identity interaction." }
    }

    /**
     * Resolves relative Location values against endpoint and keeps only URLs with the endpoint's
     * scheme, host and port, no user info and no fragment; unresolvable input throws IOException.
     */
    private fun String.trustedIdentityUrl(): HttpUrl {
        require(length <= 4096)
        val url = endpoint.resolve(this) ?: throw IOException("Invalid identity URL.")
        require(
            url.scheme == endpoint.scheme &&
                url.host == endpoint.host &&
                url.port == endpoint.port &&
                url.encodedUsername.isEmpty() &&
                url.encodedPassword.isEmpty() &&
                url.fragment == null,
        ) { "Invalid identity origin." }
        return url
    }

    /**
     * Each value is encoded as a single path segment, so a connector id containing / cannot add
     * path levels.
     */
    private fun endpoint(vararg segments: String): HttpUrl =
        endpoint.newBuilder().apply {
            segments.forEach(::addPathSegment)
        }.build()

    private fun oidc(vararg segments: String): HttpUrl =
        issuer.newBuilder().apply {
            segments.forEach(::addPathSegment)
        }.build()

    /**
     * Runs one HTTP call and suspends until OkHttp calls back, and cancelling the coroutine
     * cancels the call. experience adds aster-app-id with the client ID, accessToken adds a Bearer
     * header and accountProof adds aster-verification-id. Network failures resume with their
     * IOException; unread or non-object bodies give body null.
     */
    private suspend fun request(
        method: String,
        url: HttpUrl,
        body: RequestBody? = null,
        experience: Boolean = false,
        readJson: Boolean = false,
        accessToken: String? = null,
        accountProof: String? = null,
    ): Reply = suspendCancellableCoroutine { continuation ->
        val requestBuilder = Request.Builder()
            .url(url)
            .method(method, body)
            .header("Accept", "application/json")
        if (experience) {
            requestBuilder.header("aster-app-id", oauth.clientId)
        }
        accessToken?.let { requestBuilder.header("Authorization", "Bearer $it") }
        accountProof?.let { requestBuilder.header("aster-verification-id", it) }
        val call = client.newCall(requestBuilder.build())
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWith(Result.failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.resumeWith(
                        runCatching {
                            response.use {
                                val json = if (readJson) {
                                    // Reads at most MAX_JSON_BYTES so an oversized reply cannot exhaust memory.
                                    val source = it.body?.source()
                                    // No body or an empty body yields null instead of a parse
                                    // error.
                                    if (source == null || !source.request(1)) {
                                        null
                                    } else {
                                        // request(n) is true once n bytes are buffered, so a
                                        // 262,144-byte body passes and a 262,145-byte one throws.
                                        // A false result means the whole body already sits in the
                                        // buffer.
                                        if (source.request(MAX_JSON_BYTES + 1)) {
                                            throw IOException("The identity response was too large.")
                                        }
                                        // Valid JSON that isn't an object, such as an array, gives
                                        // null; invalid JSON throws, and runCatching resumes the
                                        // coroutine with that failure.
                                        Json.parseToJsonElement(source.buffer.readUtf8()) as? JsonObject
                                    }
                                } else {
                                    null
                                }
                                Reply(
                                    status = it.code,
                                    location = it.header("location"),
                                    body = json,
                                )
                            }
                        },
                    )
                }
            },
        )
    }

    /**
     * Callback that replaces underlying errors with generic ones: network failures become a
     * could-not-contact IOException and any read or parse failure an invalid-response IOException.
     * JSON is parsed only when readJson is set and Content-Type is application/json, and a
     * Location header that appears more than once is treated as absent.
     */
    private class NativeWechatRequestCallback(
        private val continuation: CancellableContinuation<NativeWechatClient.Reply>,
        private val readJson: Boolean,
    ) : Callback {

        override fun onFailure(
            call: Call,
            e: java.io.IOException,
        ) {
            continuation.resumeWithException(java.io.IOException("Could not contact the identity server."))
        }

        override fun onResponse(call: Call, response: Response) {
            val reply =
                runCatching {
                    response.use {
                        NativeWechatClient.Reply(
                            status = it.code,
                            location = it.headers("Location").singleOrNull(),
                            body =
                                if (readJson && it.header("Content-Type")?.substringBefore(';') == "application/json") {
                                    it.body!!.source().run {
                                        // Buffering one byte past the limit means the body is too large.
                                        require(!request(262145L)) { "Identity response exceeded its size limit." }
                                        // jsonObject throws for non-object JSON, which ends as the
                                        // invalid-response error.
                                        Json.parseToJsonElement(readUtf8()).jsonObject
                                    }
                                } else null,
                        )
                    }
                }.getOrNull()
            if (reply == null) continuation.resumeWithException(java.io.IOException("The identity server returned an invalid response."))
            else continuation.resume(reply)
        }
    }

    /**
     * Status and parsed body of one response; location is reachable only through redirect, which
     * demands 303.
     */
    private class Reply(val status: Int, private val location: String?, val body: JsonObject?) {
        /**
         * Matches an error reply by HTTP status and the body's string code field.
         */
        fun hasError(status: Int, code: String) =
            this.status == status && body?.text("code") == code

        fun requireStatus(expected: Int, stage: String) {
            if (status != expected) throw IOException("$stage failed (HTTP $status).")
        }

        /**
         * Defaults to expecting 200; account-API create calls pass 201.
         */
        fun requireJson(stage: String, expected: Int = 200): JsonObject {
            requireStatus(expected, stage)
            return body ?: throw IOException("$stage returned no result.")
        }

        fun redirect(): String {
            requireStatus(303, "Identity redirect")
            return location ?: throw IOException("Identity redirect was missing.")
        }
    }

    /**
     * One authorization request: url to open, verifier kept back for the token exchange, and state
     * checked on the callback.
     */
    private class Authorization(
        val url: HttpUrl,
        val verifier: String,
        val state: String,
    )

    private companion object {
        const val MAX_JSON_BYTES = 262_144L
        val PROFILE_SCOPES = listOf("openid", "offline_access", "profile", "email", "phone")
        val RANDOM = SecureRandom()
        val JSON_MEDIA = "application/json".toMediaType()
        /**
         * OkHttp rejects a POST without a body, so empty POSTs send this zero-length body with no
         * content type.
         */
        val EMPTY_BODY = ByteArray(0).toRequestBody(null)

        /**
         * 32 random bytes become 43 base64url characters, all printable, so results pass
         * validProtocolValue.
         */
        fun randomValue(): String {
            val bytes = ByteArray(32)
            RANDOM.nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }

        fun jsonBody(vararg fields: Pair<String, String>) = buildJsonObject {
            fields.forEach { put(it.first, it.second) }
        }.toString().toRequestBody(JSON_MEDIA)

        fun accountJsonBody(vararg fields: Pair<String, String>) =
            buildJsonObject { fields.forEach { put(it.first, it.second) } }.accountJsonBody()

        fun JsonObject.accountJsonBody() =
            toString().encodeToByteArray().toRequestBody(JSON_MEDIA)

        fun form(vararg fields: Pair<String, String>) = FormBody.Builder().apply {
            fields.forEach { add(it.first, it.second) }
        }.build()

        /**
         * Returns only JSON string values; numbers, booleans, JSON null, objects, arrays or an
         * absent key give null.
         */
        fun JsonObject.text(name: String) =
            (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content

        /**
         * Only a literal JSON null means no contact; an absent key takes the else branch and
         * throws.
         */
        fun JsonObject.verifiedContact(name: String) = when (get(name)) {
            JsonNull -> null
            else -> text(name)?.takeIf { it.isNotBlank() && it.length <= 320 } ?: throw IOException(
                "The identity server did not verify the current login methods.",
            )
        }

        /**
         * Requires a string of 1 to maxLength printable ASCII characters without spaces; otherwise
         * IOException, unlike the URI parsers' IllegalArgumentException.
         */
        fun JsonObject.value(name: String, maxLength: Int = 2_048) =
            text(name)?.takeIf { value -> value.length in 1..maxLength && value.all { it in '!'..'~' } }
                ?: throw IOException("The identity response was incomplete.")
    }
}
