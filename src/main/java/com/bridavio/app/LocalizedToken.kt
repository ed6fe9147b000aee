package com.bridavio.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Shows a server token (a state, kind, role or action) in the user's language; a token with no
 * string of its own shows as unknown.
 */
@Composable
fun localizedToken(token: String?): String =
    stringResource(
        when (token) {
            "active" -> R.string.token_active
            "admin" -> R.string.token_admin
            "aggregate" -> R.string.token_aggregate
            "archive" -> R.string.token_archive
            "cancelled" -> R.string.token_cancelled
            "completed" -> R.string.token_completed
            "conflicted" -> R.string.token_conflicted
            "consumable" -> R.string.token_consumable
            "executed" -> R.string.token_executed
            "executing" -> R.string.token_executing
            "expired" -> R.string.token_expired
            "failed" -> R.string.token_failed
            "family" -> R.string.token_family
            "good" -> R.string.token_good
            "member" -> R.string.token_member
            "move" -> R.string.token_move
            "no_op" -> R.string.token_no_op
            "none" -> R.string.token_none
            "owner" -> R.string.token_owner
            "pending_confirmation" -> R.string.token_pending_confirmation
            "quantity_adjustment" -> R.string.token_quantity_adjustment
            "queued" -> R.string.token_queued
            "rejected" -> R.string.token_rejected
            "rename" -> R.string.token_rename
            "succeeded" -> R.string.token_succeeded
            "team" -> R.string.token_team
            else -> R.string.token_unknown
        },
    )
