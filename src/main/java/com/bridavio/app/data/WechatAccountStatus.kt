/*
 * Serializable status with one required bound flag, which has no default.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WechatAccountStatus(
    val bound: Boolean
)
