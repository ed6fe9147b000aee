package com.bridavio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OIDC config for the public native app.
 */
@Serializable
data class NativeOAuthConfig(
    val endpoint: String,
    val issuer: String,
    @SerialName("client_id") val clientId: String,
    val resource: String,
    @SerialName("resource_scope") val resourceScope: String,
    val scopes: List<String>,
    @SerialName("redirect_uri") val redirectUri: String,
    @SerialName("post_logout_redirect_uri") val postLogoutRedirectUri: String,
)
