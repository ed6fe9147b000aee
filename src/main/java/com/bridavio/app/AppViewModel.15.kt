package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.NotificationEnvelope
import com.bridavio.app.data.PrivateRequestScope
import com.bridavio.app.data.ProductNotification
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var api: BoxApi? = null
    private val _state = MutableStateFlow<AppState>(AppState.Loading)
    private val privateScope = PrivateRequestScope()

    fun refreshSupporting(): Job = launch {
        // Does nothing unless the state is Ready.
        val current = _state.value as? AppState.Ready ?: return@launch
        // Snapshot taken before any request so a session change during the calls can be detected
        // afterwards.
        val scope = privateScope.snapshot()
        // Captured up front; results are discarded if the workspace has changed by the time they
        // arrive.
        val workspaceId = current.workspace.id
        try {
            val activities = retainUnlessUnauthorized(current.activities) {
                fetchActivities(workspaceId)
            }
            val notifications = retainUnlessUnauthorized(
                NotificationEnvelope(current.notifications, current.unreadCount)
            ) {
                fetchNotifications(workspaceId)
            }
            // Stocktakes only exist for team workspaces
            val stocktakes = if (current.workspace.mode != "team") emptyList()
                else retainUnlessUnauthorized(current.stocktakes) { fetchStocktakes(workspaceId) }
            // Re-read the state after the suspending fetches so the copy builds on whatever
            // changed meanwhile, not on the earlier snapshot.
            val latest = _state.value as? AppState.Ready ?: return@launch
            // Drop results that belong to an outdated session or a different workspace
            if (!privateScope.isCurrent(scope) || latest.workspace.id != workspaceId) return@launch
            _state.value = latest.copy(
                activities = activities,
                notifications = notifications.notifications,
                unreadCount = notifications.unreadCount,
                stocktakes = stocktakes
            )
        } catch (error: Throwable) {
            fail(error, scope)
        }
    }

    fun markNotificationRead(notification: ProductNotification): Job = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val scope = privateScope.snapshot()
        try {
            api!!.markNotificationRead(current.workspace.id, notification.id)
            val latest = _state.value as? AppState.Ready ?: return@launch
            if (!privateScope.isCurrent(scope) || latest.workspace.id != current.workspace.id) return@launch
            val nextNotifications = latest.notifications.map {
                if (it.id == notification.id) it.copy(readAt = "read") else it
            }
            // Decrement only if the notification passed in was unread; coerceAtLeast keeps the
            // count from going negative, e.g. 0 - 1 becomes 0.
            val unread = (latest.unreadCount - if (notification.readAt == null) 1 else 0)
                .coerceAtLeast(0)
            _state.value = latest.copy(
                notifications = nextNotifications,
                unreadCount = unread
            )
        } catch (error: Throwable) {
            fail(error, scope)
        }
    }

    fun updateDisplayName(name: String): Job = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val scope = privateScope.snapshot()
        try {
            val updated = api!!.updateDisplayName(name.trim())
            val latest = _state.value as? AppState.Ready ?: return@launch
            if (!privateScope.isCurrent(scope) || latest.workspace.id != current.workspace.id) return@launch
            _state.value = latest.copy(user = updated, organizingMessage = "Account updated")
        } catch (error: Throwable) {
            fail(error, scope)
        }
    }

    fun logout(): Job = launch {
        // With no api the remote logout is skipped, but signedOut still runs.
        api?.logout()
        signedOut()
    }

    /**
     * trimEnd removes every trailing slash, e.g. "a/b//" becomes "a/b"; null when no api is set.
     */
    fun accountOrigin(): String? = api?.origin?.toString()?.trimEnd('/')
}
