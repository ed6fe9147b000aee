/*
 * Signs in through the AppTest harness and pastes a link from Settings that uses a wrong path,
 * checking that it is refused. It then pastes the real family invitation link and joins it.
 * Finally it checks that the app returns to the tabs showing the workspace, and that the server
 * lists the user as a member.
 */
package com.bridavio.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** J9: a pasted invitation link is previewed and joined, and the workspace opens; a malformed link is refused. */
@RunWith(AndroidJUnit4::class)
class InvitationLinkTest : AppTest() {
    @Test
    fun previewsAndJoinsALinkAndRefusesAMalformedOne() {
        val cabin = data.addWorkspace("Cabin", data.addUser("Kim"))
        val link = data.familyInvitationLink(cabin, inviterName = "Kim")
        signIn()
        openTab("Settings")
        compose.onNodeWithText(s(R.string.invitation_link_title)).performScrollTo().performClick()
        // The only text field on this screen; onNode fails if more than one matches.
        val field = compose.onNode(hasSetTextAction())
        waitFor(s(R.string.invitation_link_instructions))
        // Swapping the "/invitation?" path for "/invite?" makes the link malformed.
        field.performTextInput(link.replace("/invitation?", "/invite?"))
        click(s(R.string.invitation_link_preview))
        waitFor(s(R.string.invitation_link_invalid))

        field.performTextClearance()
        field.performTextInput(link)
        click(s(R.string.invitation_link_preview))
        waitFor(s(R.string.invitation_link_inviter, "Kim"))
        waitFor("Cabin")
        click(s(R.string.invitation_link_join))
        // Both the Settings tab and the workspace name must be present, showing the joined
        // workspace is open.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasTestTag("tab_Settings")).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(hasText("Cabin")).fetchSemanticsNodes().isNotEmpty()
        }
        // The server records the joining user with the "member" role.
        assertEquals("member", cabin.members[data.defaultUser.id])
    }
}
