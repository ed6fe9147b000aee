/*
 * Drives an invitation-link flow through three pages: a link is parsed into a token, the token is
 * previewed, and the user then joins or opens the workspace. preview, retryPreview, join and
 * retryOpen each hand a suspend action to run. run launches it on the given scope, holds busy
 * while it runs, and turns failures into a message resource or a session-change callback. The
 * token, page and closed flag are shared across calls. join works only on a Preview page and
 * retryOpen only on a Joined page, while close cancels the running job and blocks any later work.
 */
package com.bridavio.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bridavio.app.data.ApiException
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.FamilyInvitationToken
import com.bridavio.app.data.WorkspaceReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class InvitationLinkController(
    private val api: BoxApi,
    private val userId: String,
    private val scope: CoroutineScope,
    private val onSessionChanged: () -> Unit
) {
    var page by mutableStateOf<InvitationPage>(InvitationPage.Link)
        private set

    var busy by mutableStateOf(false)
        private set

    var message by mutableStateOf<Int?>(null)
        private set

    /**
     * Retry is offered only on the Link page while a token is kept; a dead-link error clears the
     * token and so hides retry.
     */
    val canRetryPreview get() = page == InvitationPage.Link && token != null

    fun preview(input: String): Boolean {
        if (busy || closed) return false
        token = FamilyInvitationToken.parse(input, api.origin)
        if (token == null) {
            message = R.string.invitation_link_invalid
            return false
        }
        retryPreview()
        return true
    }

    fun retryPreview() {
        val submittedToken = token ?: return
        run(R.string.invitation_link_preview_failed) {
            requireCurrentUser()
            val preview = api.previewFamilyInvitation(submittedToken)
            // A failed require throws IllegalArgumentException, which is not an ApiException, so
            // run shows the generic preview-failed message.
            require(preview.workspaceName.isNotBlank() && preview.expiresAt.isNotBlank())
            if (preview.memberWorkspaceId != null) {
                require(WorkspaceId.matches(preview.memberWorkspaceId))
            }
            page = InvitationPage.Preview(preview)
        }
    }

    fun join(onJoined: suspend (String) -> Unit) {
        val preview = (page as? InvitationPage.Preview)?.invitation ?: return
        val submittedToken = token ?: return
        // With refreshBeforeRetry, an ordinary failure puts the page back to Link, so the user
        // must preview again before another join.
        run(R.string.invitation_link_join_failed, refreshBeforeRetry = true) {
            // Already a member: open the existing workspace without accepting again.
            val target = preview.memberWorkspaceId
                ?.let { WorkspaceReference(it, preview.workspaceName) }
                ?: run {
                    requireCurrentUser()
                    api.acceptFamilyInvitation(submittedToken)
                }
            require(WorkspaceId.matches(target.id) && target.name.isNotBlank())
            // The page becomes Joined before onJoined runs, so if opening fails, run's Joined
            // branch shows open-failed and retryOpen can try again without accepting twice.
            token = null
            page = InvitationPage.Joined(target)
            onJoined(target.id)
        }
    }

    fun retryOpen(onJoined: suspend (String) -> Unit) {
        val target = (page as? InvitationPage.Joined)?.workspace ?: return
        run(R.string.invitation_link_open_failed) {
            onJoined(target.id)
        }
    }

    fun clearLink() {
        if (busy) return
        token = null
        page = InvitationPage.Link
        message = null
    }

    fun close() {
        closed = true
        token = null
        page = InvitationPage.Link
        message = null
        job?.cancel()
    }

    // Fails with AccountChanged when the signed-in user is no longer the one this controller was made for.
    private suspend fun requireCurrentUser() {
        if (api.me().id != userId) throw AccountChanged()
    }

    private var token: FamilyInvitationToken? = null
    private var closed = false
    private var job: Job? = null

    private fun run(
        failure: Int,
        refreshBeforeRetry: Boolean = false,
        action: suspend () -> Unit
    ) {
        if (busy || closed) return
        busy = true
        message = null
        // The job is kept so that close can cancel it.
        job = scope.launch {
            try {
                action()
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so a cancel from close is not turned into a message,
                // and finally still clears busy.
                throw exception
            } catch (_: AccountChanged) {
                token = null
                onSessionChanged()
            } catch (error: Exception) {
                // A 401 is handled like a change of account: the token is dropped and the session
                // callback fires.
                if ((error as? ApiException)?.status == 401) {
                    token = null
                    onSessionChanged()
                } else if (page is InvitationPage.Joined) {
                    message = R.string.invitation_link_open_failed
                } else {
                    if (refreshBeforeRetry) page = InvitationPage.Link
                    // Map server errors to user-facing messages; a dead link also drops the token.
                    message = when {
                        error !is ApiException -> failure
                        // For example, a 410 on preview clears the token, so canRetryPreview turns
                        // false and the unavailable message shows.
                        error.status == 404 || error.status == 410 ||
                            error.code == "invalid_input" -> {
                            token = null
                            R.string.invitation_link_unavailable
                        }
                        error.code == "workspace_member_limit_exceeded" ->
                            R.string.invitation_link_member_limit
                        error.status == 429 -> R.string.invitation_link_rate_limited
                        else -> failure
                    }
                }
            } finally {
                busy = false
            }
        }
    }

    private class AccountChanged : Exception()

    private companion object {
        /**
         * Checks the 8-4-4-4-12 hex layout, and matches needs the whole string to fit, so extra
         * characters fail.
         */
        val WorkspaceId = Regex(
            "[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}"
        )
    }
}
