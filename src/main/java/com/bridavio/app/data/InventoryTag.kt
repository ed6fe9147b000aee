package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InventoryTag(
    val id: String,
    val name: String,
)
