/*
 * Serializable record pairing a request index with its resolved label target.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ResolvedLabel(
    val requestIndex: Int,
    val target: ResolvedLabelTarget
)
