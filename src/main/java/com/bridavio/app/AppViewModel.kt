package com.bridavio.app

import com.bridavio.app.data.ApiException
import com.bridavio.app.data.User
import java.io.IOException

internal fun Throwable.isRetryableOrganizingRead(): Boolean =
    if (this is ApiException) {
        // 429 and any 5xx count as retryable. Other API statuses do not.
        status == 429 || status in 500..599
    } else {
        this is IOException
    }

fun workspaceStartupFailure(
    origin: String,
    user: User?,
    expired: Boolean,
    message: String
): AppState {
    // An expired session signs out with no message. A missing user signs out and keeps the
    // message.
    if (user == null || expired) return AppState.SignedOut(
        serverOrigin = origin,
        statusMessage = message.takeUnless { expired }
    )
    return AppState.WorkspaceUnavailable(
        user,
        message
    )
}
