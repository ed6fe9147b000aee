/*
 * Checks a server's published native sign-in metadata against the selected origin before the
 * metadata is used. Every URL must be HTTPS with no credentials. The issuer must be the endpoint
 * plus an oidc segment, and the resource must be the origin plus api. The client, scopes and
 * redirect URIs must match fixed values. Any mismatch throws IllegalArgumentException with a
 * user-facing message.
 */
package com.bridavio.app

import com.bridavio.app.data.NativeOAuthConfig
import com.bridavio.app.data.PublicConfig

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun validateNativeOAuth(public:PublicConfig, selectedOrigin:HttpUrl): NativeOAuthConfig {
    val metadata = public.nativeOauth
        ?: throw IllegalArgumentException("Native sign in is not enabled on this server.")
    val endpoint = metadata.endpoint.secureNativeUrl("The identity endpoint")
    val issuer = metadata.issuer.secureNativeUrl("The identity issuer")
    val resource = metadata.resource.secureNativeUrl("The native resource")
    val expectedIssuer = endpoint.newBuilder().addPathSegment("oidc").build()
    val expectedResource = selectedOrigin.newBuilder().addPathSegment("api").build()
    require(issuer == expectedIssuer) {
        "The identity issuer does not match this server's identity endpoint."
    }
    require(resource == expectedResource) {
        "The native resource does not match the selected Box AI server."
    }
    require(metadata.clientId.isNotBlank()) {
        "The native identity client is invalid."
    }
    require(metadata.resourceScope == "session:exchange" &&
        metadata.scopes.contains("session:exchange")) {
        "The native identity scope is invalid."
    }
    // Each of these must appear in scopes, and extra scopes are still accepted.
    val requiredProfileScopes = listOf("openid", "offline_access", "profile", "email", "phone")
    require(requiredProfileScopes.all(metadata.scopes::contains)) {
        "The native identity profile scopes are incomplete."
    }
    require(metadata.redirectUri == "com.bridavio.app://callback" &&
        metadata.postLogoutRedirectUri == "com.bridavio.app://logout") {
        "The native redirect configuration is invalid."
    }
    return metadata
}

private fun String.secureNativeUrl(label:String): HttpUrl {
    val parsed = this.toHttpUrlOrNull()
    // Requiring isHttps == true through the safe call also proves parsed is non-null, so it can be
    // returned as HttpUrl.
    require(parsed?.isHttps == true &&
        parsed.encodedUsername.isEmpty() &&
        parsed.encodedPassword.isEmpty()) {
        "$label must use HTTPS without embedded credentials."
    }
    return parsed
}
