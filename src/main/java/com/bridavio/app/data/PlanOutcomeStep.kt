/*
 * Serializable outcome step; inventoryPlacement defaults to null, so decoded input may omit it.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable data class PlanOutcomeStep(val ordinal: Int, val state: String, val label: String, val inventoryPlacement: InventoryPlacement? = null)
