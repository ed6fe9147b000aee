/*
 * Serializable id and name pair naming the workspace that each invitation refers to.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceReference(
    val id: String,
    val name: String,
)
