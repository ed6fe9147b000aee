/*
 * Serializable body that sends a list of tokens to be resolved into labels.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ResolveLabelsRequest(val tokens: List<String>)
