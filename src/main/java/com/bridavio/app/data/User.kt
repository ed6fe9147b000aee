package com.bridavio.app.data

import kotlinx.serialization.Serializable

/**
 * The signed-in account; phone and email are null while no such method is bound.
 */
@Serializable
data class User(
    val id: String,
    val displayName: String? = null,
    val phone: String? = null,
    val email: String? = null,
)
