package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bridavio.app.data.StocktakeCampaign
import kotlinx.coroutines.Job

class AppViewModel(
    application: Application,
) : AndroidViewModel(application) {

    // Records a scan, reloads the campaign list and updates the state
    // when the result is still current.
    fun scanStocktake(campaign: StocktakeCampaign, token: String): Job = launch {
        val previous = _state.value as? AppState.Ready ?: return@launch
        // Taken before any request, so both the result and a failure are checked against the same
        // account.
        val account = privateScope.snapshot()
        _state.value = previous.copy(busy = true, message = null)
        try {
            val current = requireNotNull(api)
            current.scanStocktake(previous.workspace.id, campaign, token)
            val stocktakes = current.stocktakes(previous.workspace.id)
            // Re-read, since the state may have changed while suspended.
            val latest = _state.value as? AppState.Ready ?: return@launch
            // Drop the reload if the account changed or another workspace was opened while the
            // requests ran.
            if (privateScope.isCurrent(account) && latest.workspace.id == previous.workspace.id)
                _state.value = latest.copy(busy = false, stocktakes = stocktakes.campaigns, message = "Asset counted")
        } catch (e: Throwable) {
            fail(e, account)
        }
    }
}
