/*
 * Serializable wrapper nesting one TeamAccess under the effectiveAccess key.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable data class TeamAccessEnvelope(val effectiveAccess: TeamAccess)
