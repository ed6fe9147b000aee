package com.bridavio.app

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** J2-J5 and J7: set and change the server, sign in, register, sign out. */
@RunWith(AndroidJUnit4::class)
class SignInTest : AppTest() {
    /**
     * Reads the saved origin straight from the app's preferences file; null means nothing is
     * saved.
     */
    private val savedOrigin get() = context.getSharedPreferences("server_configuration", Context.MODE_PRIVATE).getString("origin", null)
    /**
     * Counts this user's sessions while holding data's monitor, the same lock the WeChat test
     * takes when it reads users.
     */
    private fun sessionsOf(user: standin.User) = synchronized(data) { data.sessions.values.count { it.userId == user.id } }

    private fun connect(address: String) {
        val field = waitFor(s(R.string.https_server))
        field.performTextClearance()
        // An empty address leaves the field blank, which is how the test reaches the
        // not-configured message.
        if (address.isNotEmpty()) field.performTextInput(address)
        click(s(R.string.connect))
    }

    private fun waitForWorkspace() {
        // Waits up to 15 seconds for the Inventory tab, then for the workspace name.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("tab_Inventory")).fetchSemanticsNodes().isNotEmpty() }
        waitFor(data.defaultWorkspace.name)
    }

    private fun settingsButton(label: Int) {
        openTab("Settings")
        // Scrolls before clicking, since the button may lie below the visible part of Settings.
        waitFor(s(label)).performScrollTo().performClick()
    }

    @Test
    fun changesTheServerFromSignInAndSetsItOnTheFormRefusingHttpOrBlank() {
        launch()
        click(s(R.string.server))
        click(s(R.string.change_server))
        connect("")
        waitFor("Box AI server is not configured")
        connect("http://localhost:1")
        waitFor("Box AI requires HTTPS")
        // Neither refused address was saved. The accepted address below is stored without its
        // trailing slash, and its public config was fetched.
        assertNull(savedOrigin)
        connect(server.origin + "/")
        waitFor(s(R.string.auth_login_title))
        assertEquals(server.origin, savedOrigin)
        assertTrue("GET /api/v1/public/config" in server.requests)
    }

    @Test
    fun changesTheServerFromSettingsSignedOut() {
        signIn()
        settingsButton(R.string.change_server)
        waitFor(s(R.string.https_server))
        // Changing the server from Settings ends the user's session and clears the saved origin.
        assertEquals(0, sessionsOf(data.defaultUser))
        assertNull(savedOrigin)
    }

    @Test
    fun signsInToTheOnlyWorkspaceAndStaysSignedInAfterARestart() {
        data.wechatLoginEnabled = true
        val first = launch()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(s(R.string.auth_continue_login)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // WeChat login is enabled on the server, yet no WeChat button is shown because this test
        // does not install the WeChat app.
        compose.onAllNodesWithText(s(R.string.sign_in_with_wechat)).assertCountEquals(0) // WeChat is not installed
        click(s(R.string.auth_continue_login))
        waitForWorkspace()
        assertEquals(1, sessionsOf(data.defaultUser))
        // The token request count taken before the restart must be unchanged after it, so the
        // relaunch reuses the stored session without a new token request.
        val signIns = server.requests.count { it == "POST /oidc/token" }
        first.close()
        launch(saveOrigin = false)
        waitForWorkspace()
        assertEquals(signIns, server.requests.count { it == "POST /oidc/token" })
    }

    @Test
    fun aNewAccountAcceptsTheTermsAndGetsIn() {
        val nia = data.addUser("Nia", email = "nia@example.com", acceptedTerms = false).also { data.browserAccount = it }
        signIn()
        waitFor(s(R.string.accept_legal_versions, data.termsVersion, data.privacyVersion))
        click(s(R.string.create_account))
        waitFor(s(R.string.no_workspace))
        assertTrue(nia.termsAccepted)
    }

    @Test
    fun anotherAccountSignsInFromTheTermsScreen() {
        val nia = data.addUser("Nia", email = "nia@example.com", acceptedTerms = false).also { data.browserAccount = it }
        signIn()
        waitFor(s(R.string.complete_registration))
        // Switching `browserAccount` before the tap makes the next sign-in return the default
        // user, which leaves Nia's terms unaccepted.
        data.browserAccount = data.defaultUser
        click(s(R.string.sign_in_other_account))
        waitForWorkspace()
        assertFalse(nia.termsAccepted)
    }

    @Test
    fun signsOutToTheSignInScreen() {
        signIn()
        settingsButton(R.string.sign_out)
        waitFor(s(R.string.auth_continue_login))
        assertEquals(0, sessionsOf(data.defaultUser))
        assertTrue("POST /oidc/token/revocation" in server.requests)
        // Sign-out revokes the token and ends the session, but unlike changing the server it keeps
        // the saved origin.
        assertEquals(server.origin, savedOrigin)
    }
}
