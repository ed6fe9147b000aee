/*
 * Serializable observation record linking a campaign, an optional asset (null when omitted) and a
 * campaign version.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StocktakeObservation(
  val id: String,
  val campaignId: String,
  val assetId: String? = null,
  val campaignVersion: Long
)
