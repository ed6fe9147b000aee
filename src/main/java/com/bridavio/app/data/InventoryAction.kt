/*
 * Holds one serializable action record: who acted, on what, how, version numbers, and free-form
 * JSON facts.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * During kotlinx decoding, fields with defaults may be absent, while the seven without defaults
 * must be present or decoding fails.
 */
@Serializable
data class InventoryAction(
    val id: String,
    val contentSpaceId: String? = null,
    val actorId: String,
    val resourceKind: String,
    val targetEntityId: String? = null,
    val targetResourceId: String? = null,
    val actionKind: String,
    val sourceKind: String,
    val expectedVersion: Long? = null,
    val committedVersion: Long,
    val facts: List<JsonObject> = emptyList(),
    val appliedAt: String,
)
