/*
 * Identifies a plan version within a workspace; data class equality compares all three fields.
 */
package com.bridavio.app

internal data class PlanReviewKey(val workspaceId: String, val planId: String, val version: Long)
