/*
 * Serializable page of campaigns; nextCursor decodes as null when the input omits it.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StocktakePage(
  val campaigns: List<StocktakeCampaign>,
  val nextCursor: String? = null
)
