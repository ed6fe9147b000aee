/*
 * Describes public configuration decoded from snake_case JSON keys by kotlinx.serialization.
 */
package com.bridavio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if terms_version or privacy_version is missing, because they have no defaults;
 * any other absent key becomes null or false.
 */
@Serializable
data class PublicConfig(
    @SerialName("terms_version") val termsVersion: String,
    @SerialName("privacy_version") val privacyVersion: String,
    @SerialName("native_oauth") val nativeOauth: NativeOAuthConfig? = null,
    @SerialName("wechat_native_login_enabled") val wechatNativeLoginEnabled: Boolean = false,
    @SerialName("wechat_account_management_enabled") val wechatAccountManagementEnabled: Boolean = false,
    val market: String? = null,
)
