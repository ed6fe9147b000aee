package com.bridavio.app.data

import kotlinx.serialization.Serializable

// Field defaults apply when the server omits the optional fields.
@Serializable
data class Workspace(
    val id: String,
    val name: String,
    val slug: String,
    val state: String,
    val role: String,
    val mode: String = "family",
    val version: Long = 0,
    val defaultContentSpaceId: String = "",
    val kind: String = "",
    val path: String = "",
)
