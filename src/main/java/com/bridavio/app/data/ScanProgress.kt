/*
 * Serializable progress record holding total and completed counts as plain Ints.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable data class ScanProgress(val total: Int, val completed: Int)
