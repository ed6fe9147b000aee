/*
 * Acknowledges the given checkout against the workspace held by the ready app state, returning
 * nothing.
 */
package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.CheckoutSummary

internal suspend fun BoxApi.acknowledgeWorkspaceCheckout(
    ready: AppState.Ready,
    checkout: CheckoutSummary
) {
    acknowledgeCheckout(ready.workspace.id, checkout)
}
