package com.bridavio.app

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** J20 search and J21 notifications, in the only workspace "Home". */
@RunWith(AndroidJUnit4::class)
class SearchAndAlertsTest : AppTest() {
    private val home get() = data.defaultWorkspace

    @Test
    fun exactHitsThenSemanticOnesAndExactOnlyWhenSemanticFails() {
        data.addItem(home, "Cordless drill")
        // "Bit case" can match "drill" only through its notes, while "Cordless drill" matches by
        // name and "Hammer" matches neither.
        data.addItem(home, "Bit case").notes = "spare drill bits"
        data.addItem(home, "Hammer")
        signIn()
        waitFor("Hammer")
        openTab("Search")
        compose.retype(s(R.string.search_inventory), "drill")
        compose.field(s(R.string.search_inventory)).performImeAction()
        waitFor("Bit case")
        // Compares top edges in root coordinates, where a smaller top is higher on screen, so the
        // name hit must be listed above the notes hit.
        val top = { name: String -> compose.onNodeWithText(name).getBoundsInRoot().top }
        assertTrue(top("Cordless drill") < top("Bit case"))
        compose.onNodeWithText("Hammer").assertDoesNotExist()

        // Pressing the search button reruns the query with semantic search failing, so the notice
        // appears and "Bit case" goes. "Cordless drill" stays, and it still opens to a screen
        // showing the move action.
        data.failNextSemanticSearch()
        compose.onNodeWithContentDescription(s(R.string.search)).performClick()
        waitFor(s(R.string.search_semantic_unavailable))
        compose.onNodeWithText("Bit case").assertDoesNotExist()
        compose.tap("Cordless drill")
        waitFor(s(R.string.move))
    }

    @Test
    fun listsCountsAndMarksNotificationsRead() {
        data.addNotification(home, "inventory_changed")
        val overdue = data.addNotification(home, "notification.checkout_overdue")
        signIn()
        // Finds a node that carries both the tab_Alerts tag and the count text, so badge("2")
        // holds only while the badge shows exactly 2.
        val badge = { count: String -> compose.onAllNodes(hasTestTag("tab_Alerts") and hasText(count)).fetchSemanticsNodes().isNotEmpty() }
        compose.waitFor { badge("2") }
        openTab("Alerts")
        waitFor(s(R.string.notification_inventory_changed))
        compose.onNodeWithText(s(R.string.caught_up)).assertDoesNotExist()
        // Index 0 is taken as the newer overdue notification, which is why the wait below checks
        // `overdue.readAt` along with a badge of 1.
        compose.onAllNodesWithText(s(R.string.mark_read))[0].performClick() // the newest: checkout overdue
        compose.waitFor { overdue.readAt != null && badge("1") }
        // Only one mark-read button should remain at this point, so the tap targets the last
        // unread notification.
        compose.tap(s(R.string.mark_read))
        waitFor(s(R.string.caught_up))
        assertTrue(data.notifications.all { it.readAt != null } && !badge("1"))
    }
}
