/*
 * Serializable url-and-token pair, visible only inside this file.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
private data class PartRoute(val url: String, val token: String)
