package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.StocktakeCampaign

// The client is required to be set when this runs.
internal suspend fun BoxApi?.fetchStocktakes(workspaceId: String): List<StocktakeCampaign> =
    this!!.stocktakes(workspaceId).campaigns
