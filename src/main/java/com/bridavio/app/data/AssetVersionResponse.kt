/*
 * Serializable response carrying a single Long asset version.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AssetVersionResponse(
    val assetVersion: Long,
)
