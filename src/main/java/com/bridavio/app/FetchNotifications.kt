package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.NotificationEnvelope

// The client is required to be set when this runs.
internal suspend fun BoxApi?.fetchNotifications(workspaceId: String): NotificationEnvelope =
    this!!.notifications(workspaceId)
