/*
 * Generic serializable pair of a record of type T and its actionId.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CatalogMutation<T>(
    val record: T,
    val actionId: String,
)
