/*
 * Serializable set of locations plus an optional cursor and a submit-without-location flag.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OrganizingTargets(
    val locations: List<OrganizingLocation>,
    val nextCursor: String? = null,
    val canSubmitWithoutLocation: Boolean
)
