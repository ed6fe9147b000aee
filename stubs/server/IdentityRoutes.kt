// Stand-in (test double) for the identity (sign-in) service: the OIDC endpoints, the sign-in
// experience API, my-account and verifications that the app's NativeWechatClient calls, plus the
// grant the Logto SDK stand-in uses to sign in without a browser. Not the real service.
package standin

import java.net.URLEncoder
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

internal class AccessToken(val userId: String, val audience: String?, val scopes: Set<String>, val expiresAt: Long) { val live get() = expiresAt > nowMs() }
internal class Grant(val userId: String, val clientId: String, val scopes: Set<String>, val authTime: Long, val nonce: String?)
internal class Interaction(val id: String, val clientId: String, val redirectUri: String, val state: String, val nonce: String?,
                           val challenge: String, val scopes: Set<String>, val prompt: Set<String>) {
    var event = "SignIn"
    var userId: String? = null
    var loginAt = 0L
    var submitted = false
    var consented = false
    val verifications = mutableSetOf<String>()
}

internal class Identity {
    private val key = SecretKeySpec(secret().toByteArray(), "HmacSHA256")
    val access = mutableMapOf<String, AccessToken>()
    val refresh = mutableMapOf<String, Grant>()
    val interactions = mutableMapOf<String, Interaction>()
    val codes = mutableMapOf<String, Interaction>()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /**
     * Signatures use HMAC-SHA256 with this process's own secret, so only verifyIdToken here can
     * check them; the real service signs ID tokens with an asymmetric private key and publishes
     * the public key as a JWKS.
     */
    private fun sign(data: String) = b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(data.toByteArray()))

    fun idToken(claims: JsonObject): String {
        val body = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64.encodeToString(claims.toString().toByteArray())
        return body + "." + sign(body)
    }

    /** The claims of an id token this service signed and that has not expired, else null. */
    fun verifyIdToken(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3 || sign(parts[0] + "." + parts[1]) != parts[2]) return null
        val claims = runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))) as JsonObject }.getOrNull() ?: return null
        return claims.takeIf { (it.long("exp") ?: 0) * 1000 > nowMs() }
    }
}

private const val CONNECTOR = "wechat-native"
private const val INTERACTION_COOKIE = "_interaction"

private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

internal fun Store.identityRoute(r: Req): Resp {
    r.at("GET", "api/.well-known/sign-in-exp") {
        val connectors = if (wechatLoginEnabled || wechatAccountManagementEnabled) listOf(j("id" to CONNECTOR, "target" to "wechat", "platform" to "Native")) else emptyList()
        return ok(j("signInMode" to "SignInAndRegister", "socialConnectors" to connectors))
    }
    r.at("GET", "oidc/auth") {
        val i = startInteraction(r.url)
        return redirect("/sign-in?app_id=${enc(clientId)}", listOf("Set-Cookie" to "$INTERACTION_COOKIE=${i.id}; Path=/; Secure; HttpOnly; SameSite=Lax"))
    }
    r.at("GET", "oidc/auth/*") { (id) ->
        val i = identity.interactions[id]?.takeIf { it.submitted && it.userId != null } ?: throw Fail(400, "invalid_request", "The sign-in session expired.")
        val user = users.getValue(i.userId!!)
        return if (!i.consented && ("consent" in i.prompt || i.clientId !in user.grantedClients)) redirect("/consent?app_id=${enc(i.clientId)}") else redirect(callback(i))
    }
    r.at("POST", "oidc/token") { return token(r.form) }
    r.at("POST", "oidc/token/revocation") {
        r.form["token"]?.let { identity.refresh.remove(it); identity.access.remove(it) }
        return ok(j())
    }
    if (r.segs.getOrNull(1) in setOf("experience", "interaction")) return experienceRoute(r)
    if (r.segs.getOrNull(1) in setOf("my-account", "verifications")) return accountApiRoute(r)
    throw Fail(404, "not_found", "No such endpoint.")
}

internal fun Store.startInteraction(url: HttpUrl): Interaction {
    fun p(name: String) = url.queryParameter(name) ?: throw Fail(400, "invalid_request", "$name is missing.")
    if (p("client_id") != clientId) throw Fail(400, "invalid_client", "Unknown client.")
    // Only this one redirect URI is accepted, and it is fixed in code; the real service compares
    // the URI with the redirect URIs registered for the application.
    if (p("redirect_uri") != "com.bridavio.app://callback") throw Fail(400, "invalid_redirect_uri", "Unknown redirect URI.")
    if (p("response_type") != "code" || p("code_challenge_method") != "S256") throw Fail(400, "invalid_request", "Only code with S256 PKCE is supported.")
    if (url.queryParameter("resource")?.let { it != resource } == true) throw Fail(400, "invalid_target", "Unknown resource.")
    val i = Interaction(secret(24), clientId, p("redirect_uri"), p("state"), url.queryParameter("nonce"), p("code_challenge"),
        p("scope").split(' ').filter { it.isNotEmpty() }.toSet(), (url.queryParameter("prompt") ?: "").split(' ').toSet())
    identity.interactions[i.id] = i
    return i
}

/** The redirect back to the app that ends interaction [i], carrying a one-time code. */
internal fun Store.callback(i: Interaction): String {
    val code = secret()
    identity.codes[code] = i
    identity.interactions.remove(i.id)
    return "${i.redirectUri}?code=$code&state=${enc(i.state)}&iss=${enc(issuer)}"
}

private fun Store.token(form: Map<String, String>): Resp {
    if (form["client_id"] != clientId) throw Fail(401, "invalid_client", "Unknown client.")
    val grant: Grant
    var refreshToken: String? = null
    when (form["grant_type"]) {
        "urn:standin:sign-in" -> {
            val user = browserAccount
            val scopes = form["scope"]?.split(' ')?.filter { it.isNotEmpty() }?.toSet()
                ?: setOf("openid", "offline_access", "profile", "email", "phone", "identities", "session:exchange")
            grant = Grant(user.id, clientId, scopes, nowMs(), null)
            user.grantedClients += clientId
        }
        "refresh_token" -> {
            refreshToken = form["refresh_token"]
            grant = refreshToken?.let { identity.refresh[it] } ?: throw Fail(400, "invalid_grant", "The refresh token is not valid.")
        }
        "authorization_code" -> {
            val i = form["code"]?.let { identity.codes.remove(it) } ?: throw Fail(400, "invalid_grant", "The code is not valid.")
            val verifier = form["code_verifier"] ?: ""
            if (form["redirect_uri"] != i.redirectUri || Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(verifier)) != i.challenge)
                throw Fail(400, "invalid_grant", "The code does not match this request.")
            grant = Grant(i.userId!!, clientId, i.scopes, i.loginAt, i.nonce)
        }
        else -> throw Fail(400, "unsupported_grant_type", "Unknown grant type.")
    }
    val audience = form["resource"]?.takeIf { it.isNotEmpty() }
    if (audience != null && audience != resource) throw Fail(400, "invalid_target", "Unknown resource.")
    val scopes = (form.takeIf { refreshToken != null }?.get("scope")?.split(' ')?.toSet() ?: grant.scopes) intersect grant.scopes
    // Access tokens are opaque random strings here even when a resource is named, and they are
    // looked up in access by value; the real service issues a signed JWT access token for an API
    // resource.
    val accessToken = "at_" + secret()
    identity.access[accessToken] = AccessToken(grant.userId, audience, scopes, nowMs() + 3_600_000)
    val newRefresh = refreshToken ?: ("rt_" + secret()).also { identity.refresh[it] = grant }
    val idToken = if (refreshToken == null) identity.idToken(j("iss" to issuer, "sub" to grant.userId, "aud" to clientId, "iat" to nowMs() / 1000,
        "exp" to nowMs() / 1000 + 3600, "auth_time" to grant.authTime / 1000, "nonce" to grant.nonce)) else null
    return ok(j("access_token" to accessToken, "refresh_token" to newRefresh, "id_token" to idToken, "token_type" to "Bearer",
        "expires_in" to 3600, "scope" to scopes.joinToString(" ")))
}

/** The sign-in experience API, bound to the interaction cookie that /oidc/auth set. */
private fun Store.experienceRoute(r: Req): Resp {
    val i = r.cookie(INTERACTION_COOKIE)?.let { identity.interactions[it] } ?: throw Fail(400, "session.not_found", "The sign-in session expired.")
    if (r.header("aster-app-id") != i.clientId) throw Fail(400, "application.not_found", "Unknown application.")
    fun verification(id: String?) = id?.takeIf { it in i.verifications }?.let { verifications[it] } ?: throw Fail(404, "verification_record.not_found")
    r.at("PUT", "api/experience") { i.event = r.json.str("interactionEvent"); i.userId = null; return noContent() }
    r.at("PUT", "api/experience/interaction-event") {
        val event = r.json.str("interactionEvent")
        if (event == "Register" && !wechatRegistrationOpen) throw Fail(403, "user.register_not_allowed", "Registration is closed.")
        i.event = event
        return noContent()
    }
    r.at("POST", "api/experience/verification/social/*/authorization-uri") { (connector) ->
        if (connector != CONNECTOR || !(wechatLoginEnabled || wechatAccountManagementEnabled)) throw Fail(404, "connector.not_found")
        val v = Verification(newId(), "social", null, null).also { it.state = r.json.str("state"); verifications[it.id] = it; i.verifications += it.id }
        return ok(j("verificationId" to v.id, "authorizationUri" to wechatUri(v.state!!)))
    }
    r.at("POST", "api/experience/verification/social/*/verify") {
        val b = r.json
        val v = verification(b.s("verificationId"))
        val data = b.obj("connectorData") ?: throw Fail(400, "guard.invalid_input")
        if (data.s("state") != v.state) throw Fail(400, "session.connector_validation_session_not_found", "The WeChat state does not match.")
        v.openId = openIdFor(data.str("code")); v.verified = true
        return ok(j("verificationId" to v.id))
    }
    r.at("POST", "api/experience/verification/verification-code") {
        val id = r.json.obj("identifier") ?: throw Fail(400, "guard.invalid_input")
        val v = Verification(newId(), id.str("type"), id.str("value"), null).also { it.code = sendCode(id.str("value")); verifications[it.id] = it; i.verifications += it.id }
        return ok(j("verificationId" to v.id))
    }
    r.at("POST", "api/experience/verification/verification-code/verify") {
        val b = r.json
        val v = verification(b.s("verificationId"))
        if (b.s("code") != v.code) throw Fail(400, "verification_code.code_mismatch", "The code is not correct.")
        v.verified = true
        return ok(j("verificationId" to v.id))
    }
    r.at("POST", "api/experience/identification") {
        val v = verification(r.json.s("verificationId")).takeIf { it.verified } ?: throw Fail(400, "session.verification_failed")
        var user = users.values.firstOrNull { u ->
            when (v.kind) { "social" -> u.wechatOpenId == v.openId; "email" -> u.email == v.value; else -> u.phone == v.value }
        }
        if (user == null) {
            if (i.event != "Register") throw Fail(404, "user.identity_not_exist", "No account has this identity.")
            user = if (v.kind == "social") addUser("WeChat user", acceptedTerms = false).also { it.wechatOpenId = v.openId }
            else addUser(v.value!!, email = v.value.takeIf { v.kind == "email" }, phone = v.value.takeIf { v.kind == "phone" }, acceptedTerms = false)
        }
        i.userId = user.id; i.loginAt = nowMs()
        return noContent()
    }
    r.at("POST", "api/experience/submit") {
        if (i.userId == null) throw Fail(400, "session.identifier_not_found", "Identify the account first.")
        i.submitted = true
        return ok(j("redirectTo" to "$issuer/auth/${i.id}"))
    }
    r.at("POST", "api/interaction/consent") {
        val user = i.userId?.takeIf { i.submitted }?.let { users[it] } ?: throw Fail(400, "session.not_found")
        i.consented = true
        user.grantedClients += i.clientId
        return ok(j("redirectTo" to "$issuer/auth/${i.id}"))
    }
    throw Fail(404, "not_found", "No such endpoint.")
}

/** my-account and verifications, authorized by a profile (userinfo) access token. */
private fun Store.accountApiRoute(r: Req): Resp {
    val token = r.bearer?.let { identity.access[it] }?.takeIf { it.live && it.audience == null } ?: throw Fail(401, "auth.unauthorized", "Sign in again.")
    val user = users.getValue(token.userId)
    fun record(id: String?, kind: String? = null) = id?.let { verifications[it] }?.takeIf { it.ownerId == user.id && (kind == null || it.kind == kind) }
        ?: throw Fail(404, "verification_record.not_found")
    r.at("GET", "api/my-account") {
        return ok(j("id" to user.id, "name" to user.displayName, "primaryEmail" to (user.email ?: kotlinx.serialization.json.JsonNull),
            "primaryPhone" to (user.phone ?: kotlinx.serialization.json.JsonNull),
            "identities" to (user.wechatOpenId?.let { mapOf("wechat" to j("userId" to it, "details" to j())) } ?: emptyMap<String, Any>())))
    }
    r.at("POST", "api/my-account/identities") {
        val proof = record(r.header("aster-verification-id")).takeIf { it.verified && it.kind in setOf("email", "phone") && it.value in setOf(user.email, user.phone) }
            ?: throw Fail(401, "verification_record.permission_denied", "Verify your current email or phone first.")
        val social = record(r.json.s("newIdentifierVerificationRecordId"), "social").takeIf { it.verified } ?: throw Fail(400, "verification_record.not_found")
        if (users.values.any { it != user && it.wechatOpenId == social.openId }) throw Fail(422, "user.identity_already_in_use", "This WeChat account belongs to another account.")
        user.wechatOpenId = social.openId
        verifications.remove(proof.id)
        return noContent()
    }
    r.at("POST", "api/verifications/social") {
        val b = r.json
        if (b.s("connectorId") != CONNECTOR || !(wechatLoginEnabled || wechatAccountManagementEnabled)) throw Fail(404, "connector.not_found")
        val v = Verification(newId(), "social", null, user.id).also { it.state = b.str("state"); verifications[it.id] = it }
        // The reported expiresAt is ten minutes ahead, but nothing in this stub checks it, so a
        // record stays usable until it is removed; the real service rejects expired verification
        // records.
        return ok(j("verificationRecordId" to v.id, "authorizationUri" to wechatUri(v.state!!), "expiresAt" to iso(nowMs() + 600_000)), 201)
    }
    r.at("POST", "api/verifications/social/verify") {
        val b = r.json
        val v = record(b.s("verificationRecordId"), "social")
        v.openId = openIdFor(b.obj("connectorData")?.str("code") ?: throw Fail(400, "guard.invalid_input")); v.verified = true
        return ok(j("verificationRecordId" to v.id))
    }
    r.at("POST", "api/verifications/verification-code") {
        val id = r.json.obj("identifier") ?: throw Fail(400, "guard.invalid_input")
        val v = Verification(newId(), id.str("type"), id.str("value"), user.id).also { it.code = sendCode(id.str("value")); verifications[it.id] = it }
        return ok(j("verificationRecordId" to v.id, "expiresAt" to iso(nowMs() + 600_000)), 201)
    }
    r.at("POST", "api/verifications/verification-code/verify") {
        val b = r.json
        val v = record(b.s("verificationId"))
        if (b.s("code") != v.code || b.obj("identifier")?.s("value") != v.value) throw Fail(400, "verification_code.code_mismatch", "The code is not correct.")
        v.verified = true
        return ok(j("verificationRecordId" to v.id))
    }
    throw Fail(404, "not_found", "No such endpoint.")
}

/** Plays the browser for [authorizeUrl] (an /oidc/auth URL): [account] signs in and consents. */
internal fun Store.browserSignIn(authorizeUrl: String, account: User): String {
    val i = startInteraction(authorizeUrl.toHttpUrl())
    i.userId = account.id; i.loginAt = nowMs(); i.submitted = true; i.consented = true
    account.grantedClients += i.clientId
    return callback(i)
}
