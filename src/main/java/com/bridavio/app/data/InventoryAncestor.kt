/*
 * Serializable pair of an inventory ancestor's id and display name.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InventoryAncestor(
    val id: String,
    val name: String
)
