/*
 * Serializable holder of team grants; field names double as serialized keys.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable data class TeamAccess(val grants: List<TeamGrant>)
