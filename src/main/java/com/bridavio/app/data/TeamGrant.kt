/*
 * Serializable grant listing capability strings; an empty list is allowed.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable data class TeamGrant(val capabilities: List<String>)
