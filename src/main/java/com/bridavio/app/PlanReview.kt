package com.bridavio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bridavio.app.data.AiPlan

/**
 * The assistant's plan: summary, status and risk, its steps (each affected item can be opened),
 * and, while it waits for confirmation, the warning with confirm and reject. Once executed, the
 * outcome is listed by OrganizingResult.
 */
@Composable
fun PlanReview(
    plan: AiPlan,
    busy: Boolean,
    confirm: () -> Unit,
    reject: () -> Unit,
    openInventory: (String) -> Unit,
) {
    HorizontalDivider()
    Text(stringResource(R.string.review_plan), style = MaterialTheme.typography.titleMedium)
    Text(plan.summary)
    Text(stringResource(R.string.plan_status, localizedToken(plan.state), plan.risk))
    plan.presentation?.let { presentation ->
        presentation.steps.sortedBy { it.ordinal }.forEach { step ->
            Text(step.label)
            step.affectedEntityId?.let { entityId ->
                TextButton(onClick = { openInventory(entityId) }) {
                    AutoSizeText(stringResource(R.string.organizing_open_item), maxLines = 1)
                }
            }
        }
        if (presentation.recovery.isNotBlank()) {
            Text(presentation.recovery, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Only a plan waiting for confirmation can be confirmed or rejected.
    if (plan.state == "pending_confirmation") {
        Text(
            stringResource(R.string.plan_confirmation_warning),
            color = MaterialTheme.colorScheme.error,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = confirm, enabled = !busy) {
                AutoSizeText(stringResource(R.string.confirm_execute))
            }
            OutlinedButton(onClick = reject, enabled = !busy) {
                AutoSizeText(stringResource(R.string.reject_plan))
            }
        }
    }
    OrganizingResult(plan.outcome, openInventory)
}
