/*
 * Serializable request carrying a profile access token and intent; the accepted terms and privacy
 * versions default to null when omitted.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class NativeSessionRequest(
    val profileAccessToken: String,
    val intent: String,
    val acceptedTermsVersion: String? = null,
    val acceptedPrivacyVersion: String? = null,
)
