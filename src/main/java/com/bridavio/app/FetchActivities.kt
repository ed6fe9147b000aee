package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.OrganizingActivity

// The client is required to be set when this runs.
internal suspend fun BoxApi?.fetchActivities(workspaceId: String): List<OrganizingActivity> =
    this!!.activities(workspaceId).items
