/*
 * Uses the AppTest harness for UI tests in a team workspace. Each test seeds server data, signs
 * in, picks the workspace, and taps through the screens. It then checks both the text shown and
 * the server's records.
 */
package com.bridavio.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** J17 custody and J19 stocktake, in the team workspace "Shop" (chosen next to "Home"). */
@RunWith(AndroidJUnit4::class)
class CustodyAndStocktakeTest : AppTest() {
    /**
     * Lazy, so the workspace is created on first use inside a test and before signIn(); JUnit
     * makes a fresh instance per test.
     */
    private val shop by lazy { data.addWorkspace("Shop", data.defaultUser, mode = "team") }

    private fun openShop() {
        signIn()
        waitFor(s(R.string.choose_workspace))
        // With two workspaces the choice screen shows; index 1 is the second Open button, so this
        // relies on Home being listed first.
        compose.onAllNodesWithText(s(R.string.open))[1].performClick()
    }

    @Test
    fun acknowledgesThenReturnsAnAsset() {
        val drill = data.addItem(shop, "Drill")
        val checkout = data.checkOut(drill, dueAt = "2030-05-01")
        openShop()
        compose.tap("Drill")
        waitFor(s(R.string.checked_out_condition, s(R.string.token_good)))
        compose.onNodeWithText(s(R.string.due_value, "2030-05-01")).assertExists()
        compose.tap(s(R.string.acknowledge_receipt))
        // Waits until the acknowledge button is gone before reading the server record it should
        // have changed.
        compose.waitFor { compose.onAllNodesWithText(s(R.string.acknowledge_receipt)).fetchSemanticsNodes().isEmpty() }
        assertEquals("acknowledged", checkout.acknowledgementStatus)
        compose.tap(s(R.string.return_asset))
        waitFor(s(R.string.not_checked_out))
        assertEquals(true, checkout.returned)
    }

    @Test
    fun countsAScannedAsset() {
        val drill = data.addItem(shop, "Drill")
        data.addStocktake(shop, "Spring count", listOf(drill, data.addItem(shop, "Saw")))
        val token = data.addQrLabel(drill)
        openShop()
        openTab("Activity")
        // Progress format arguments are Longs; zero of the two seeded assets counted.
        waitFor(s(R.string.stocktake_progress, 0L, 2L) + " · " + s(R.string.token_active))
        // The scan button is found by a test tag built from the stocktake's name.
        compose.onNodeWithTag("stocktake_scan_Spring count").performClick()
        compose.retype(s(R.string.label_token), token)
        compose.tap(s(R.string.scan), inDialog = true)
        // The scanned Drill is counted, so progress moves to one of two.
        waitFor(s(R.string.stocktake_progress, 1L, 2L) + " · " + s(R.string.token_active))
    }
}
