/*
 * Serializable record of one location, optionally linked to a parent through its id.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OrganizingLocation(val id: String, val parentId: String? = null, val name: String, val path: String, val containsOtherItems: Boolean = false)
