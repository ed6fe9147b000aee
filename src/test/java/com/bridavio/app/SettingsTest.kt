package com.bridavio.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** J11: the display name is changed in Settings; a blank one is refused. */
@RunWith(AndroidJUnit4::class)
class SettingsTest : AppTest() {
    @Test
    fun changesTheDisplayNameAndRefusesABlankOne() {
        signIn()
        openTab("Settings")
        waitFor("Sam Lee")
        // The display name field is found as the screen's text-input node rather than by its
        // label, so a second editable field here would make this lookup ambiguous.
        val field = compose.onNode(hasSetTextAction())
        field.performTextClearance()
        field.performTextInput("   ")
        compose.onNodeWithText(s(R.string.save_account)).assertIsNotEnabled()
        field.performTextClearance()
        field.performTextInput("Sam Park")
        click(s(R.string.save_account))
        compose.waitUntil(10_000) { data.defaultUser.displayName == "Sam Park" }
        waitFor("Account updated")
        field.assert(hasText("Sam Park"))
    }
}
