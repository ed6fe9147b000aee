/*
 * Covers choosing a workspace. One test accepts an invitation to another user's workspace and then
 * switches among the three it can open. The other creates the first workspace for an account that
 * has none. `waitReady` treats the Settings tab together with the workspace name as proof that a
 * workspace is open.
 */
package com.bridavio.app

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** J8: the workspace choice. */
@RunWith(AndroidJUnit4::class)
class WorkspaceTest : AppTest() {
    /**
     * Both nodes must exist within 15 seconds; the Settings tab alone could show while the
     * previous workspace is still open.
     */
    private fun waitReady(name: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasTestTag("tab_Settings")).fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun acceptsAnInvitationThenSwitchesToAnotherWorkspace() {
        data.addWorkspace("Shop", data.defaultUser)
        // Cabin is created with Kim as its owner, and the default user is invited to it; the
        // invitation card names "Alex" as the inviter.
        data.invite(data.defaultUser, data.addWorkspace("Cabin", data.addUser("Kim")))
        signIn()
        waitFor(s(R.string.workspace_inviter, "Alex"))
        compose.onNodeWithText("Home").assertExists()
        compose.onNodeWithText("Shop").assertExists()
        click(s(R.string.workspace_accept_invite))
        waitReady("Cabin")
        // After accepting, the default user holds the "member" role in Cabin.
        assertEquals("member", data.workspaces.values.single { it.name == "Cabin" }.members[data.defaultUser.id])

        openTab("Settings")
        compose.onNodeWithText(s(R.string.switch_workspace)).performScrollTo().performClick()
        waitFor(s(R.string.choose_workspace))
        // Three open buttons are expected, one each for Home, Shop and Cabin.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(s(R.string.open)).fetchSemanticsNodes().size == 3 }
        // The index comes from the order of `data.workspaces` filtered to this user's workspaces,
        // which assumes the chooser lists them in that same order.
        val shop = data.workspaces.values.filter { data.defaultUser.id in it.members }.indexOfFirst { it.name == "Shop" }
        compose.onAllNodesWithText(s(R.string.open))[shop].performClick()
        waitReady("Shop")
    }

    @Test
    fun createsTheFirstWorkspace() {
        data.browserAccount = data.addUser("Robin", email = "robin@example.com")
        signIn()
        waitFor(s(R.string.no_workspace))
        // The field prefilled with the default name is cleared first, then found again by its
        // label text to type "Loft".
        waitFor(s(R.string.first_home_default_name)).performTextClearance()
        compose.onNodeWithText(s(R.string.first_home_name)).performTextInput("Loft")
        click(s(R.string.first_home_create))
        waitReady("Loft")
        // The account that creates a workspace holds the "owner" role in it.
        assertEquals("owner", data.workspaces.values.single { it.name == "Loft" }.members[data.browserAccount.id])
    }
}
