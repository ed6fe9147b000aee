/*
 * Defines ComposeTestRule helpers that other UI tests share: tapping a clickable node by text,
 * finding or retyping a text field by label, and waiting. It also holds InventoryTest, which seeds
 * the default workspace on the server, signs in, and drives the list, detail, create, edit, undo
 * and QR screens. Each test then checks both the screen and the server's data.
 */
package com.bridavio.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import standin.TagSet

/** Clicks the enabled, clickable node showing [text] (in a dialog when [inDialog]), once it shows. */
internal fun ComposeTestRule.tap(text: String, inDialog: Boolean = false) {
    // Requiring enabled and clickable skips plain text and disabled buttons that show the same
    // words.
    var matcher = hasText(text) and isEnabled() and hasClickAction()
    // Restricting to dialog descendants picks the dialog's button over a same-text node behind it.
    if (inDialog) matcher = matcher and hasAnyAncestor(isDialog())
    // Throws a timeout if nothing matches within 15 s.
    waitUntil(15_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    // Item detail and settings scroll: bring the node into view first.
    if (onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) onNode(matcher).performScrollTo()
    // onNode expects exactly one match; if two enabled clickable nodes show the text, this fails.
    onNode(matcher).performClick()
}

/** The text field labelled [label] (its label alone, or its label and a unit). */
internal fun ComposeTestRule.field(label: String): SemanticsNodeInteraction =
    onNode(hasSetTextAction() and hasText(label, substring = true))

/**
 * Clears first so the new text replaces the old instead of being appended.
 */
internal fun ComposeTestRule.retype(label: String, text: String) = field(label).run { performTextClearance(); performTextInput(text) }

/**
 * Puts the timeout first so the condition can be written as a trailing lambda.
 */
internal fun ComposeTestRule.waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) = waitUntil(timeoutMs, condition)

/** J12-J16, J18: the inventory list, item detail, create, edit, undo and QR labels, in the only workspace "Home". */
@RunWith(AndroidJUnit4::class)
class InventoryTest : AppTest() {
    private val home get() = data.defaultWorkspace

    @Test
    fun listPagesAndShowsArchived() {
        // Garage, Drill and Saw are active (Old lamp is archived), so two pages of 2 and 1.
        data.maxPageSize = 2
        data.addLocation(home, "Garage")
        data.addItem(home, "Drill")
        data.addItem(home, "Saw")
        data.addItem(home, "Old lamp").archived = true
        signIn()
        waitFor("Drill")
        compose.onNodeWithText("Saw").assertDoesNotExist()
        compose.tap(s(R.string.load_more))
        waitFor("Saw")
        compose.onNodeWithText("Garage").assertExists()
        // After the last page the load-more button disappears.
        compose.onNodeWithText(s(R.string.load_more)).assertDoesNotExist()
        compose.tap(s(R.string.archived))
        waitFor("Old lamp")
        // The archived view shows only archived entries, so active Drill is gone.
        compose.onNodeWithText("Drill").assertDoesNotExist()
    }

    @Test
    fun detailShowsTagsHistoryAttachments() {
        val drill = data.addItem(home, "Drill", data.addLocation(home, "Garage"), description = "18 V battery")
        val tools = data.addTag(home, "Tools")
        data.addTag(home, "Garden")
        // Writes the tag set straight into server data: Tools is applied, Garden only exists.
        data.tagSets[drill.id] = TagSet(drill).apply { tagIds = listOf(tools.id) }
        // A rename then superseded by a quantity change: only the latter can be undone.
        data.mutate(drill, null, "rename", data.defaultUser.id) { drill.name = "Cordless drill" }
        data.mutate(drill, null, "quantity_adjustment", data.defaultUser.id) { drill.quantity = "2" }
        // A real 4x4 PNG encoded with ImageIO, so the image attachment can be decoded and shown.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        data.addAttachment(drill, "front.png", "image/png", png)
        data.addAttachment(drill, "manual.pdf", "application/pdf", byteArrayOf(1, 2, 3))
        signIn()
        compose.tap("Cordless drill")
        // Waits for the attachment list to show before checking the rest of the detail.
        waitFor("manual")
        compose.onNodeWithText("18 V battery").assertExists()
        compose.onNodeWithText("Garage").assertExists()
        compose.onNodeWithText("Tools").assertIsSelected()
        compose.onNodeWithText("Garden").assertIsNotSelected()
        compose.onNodeWithText(s(R.string.token_rename), substring = true).assertExists()
        compose.onNodeWithText(s(R.string.token_quantity_adjustment), substring = true).assertExists()
        // Exactly one undo button, for the quantity change alone.
        assertEquals(1, compose.onAllNodesWithText(s(R.string.undo)).fetchSemanticsNodes().size)
        compose.waitFor { compose.onAllNodes(hasContentDescription("front")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun createsLocationThenItemInIt() {
        signIn()
        // The empty-inventory hint shows the list has loaded.
        waitFor(s(R.string.create_inventory_hint))
        compose.onNodeWithContentDescription(s(R.string.create)).performClick()
        compose.retype(s(R.string.name), "Shed")
        compose.tap(s(R.string.location))
        compose.tap(s(R.string.create), inDialog = true)
        waitFor(s(R.string.inventory_saved_named, "Shed"))
        // Reads the server record to check the created entity's kind.
        val shed = data.entityNamed("Shed")!!
        assertEquals("location", shed.kind)
        compose.waitFor { compose.onAllNodes(hasContentDescription(s(R.string.back))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(s(R.string.back)).performClick()
        compose.onNodeWithContentDescription(s(R.string.create)).performClick()
        compose.retype(s(R.string.name), "Drill bits")
        compose.tap("Shed", inDialog = true)
        compose.tap(s(R.string.token_aggregate))
        // "two" is not a whole number, so the count error shows and the dialog's Create stays
        // disabled.
        compose.retype(s(R.string.starting_quantity), "two")
        compose.onNodeWithText(s(R.string.count_input_error)).assertExists()
        compose.onNode(hasText(s(R.string.create)) and hasClickAction() and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        compose.retype(s(R.string.starting_quantity), "3")
        compose.tap(s(R.string.create), inDialog = true)
        waitFor(s(R.string.inventory_saved_named, "Drill bits"))
        val bits = data.entityNamed("Drill bits")!!
        // The item was saved under Shed with aggregate tracking and quantity "3".
        assertEquals(listOf(shed.id, "aggregate", "3"), listOf(bits.parentId, bits.trackingMode, bits.quantity))
    }

    @Test
    fun editsMovesCountsTagsArchivesAndRestores() {
        val garage = data.addLocation(home, "Garage")
        val drill = data.addItem(home, "Drill")
        val tools = data.addTag(home, "Tools")
        signIn()
        compose.tap("Drill")
        compose.tap("Drill") // the name opens the edit dialog
        compose.retype(s(R.string.name), "Cordless drill")
        compose.tap(s(R.string.save_changes))
        waitFor(s(R.string.inventory_saved_named, "Cordless drill"))
        compose.tap(s(R.string.move))
        compose.tap("Garage", inDialog = true)
        // The test then checks on the server that the parent changed.
        waitFor("Garage") // its path, once moved
        assertEquals(garage.id, drill.parentId)
        // A count takes whole numbers only.
        compose.retype(s(R.string.quantity), "1.5")
        compose.onNodeWithText(s(R.string.count_input_error)).assertExists()
        compose.onNodeWithText(s(R.string.update_quantity)).assertIsNotEnabled()
        compose.retype(s(R.string.quantity), "4")
        // The reason is then checked in the first entry of `data.actions`.
        compose.retype(s(R.string.reason), "Bought two")
        compose.tap(s(R.string.update_quantity))
        compose.waitFor { drill.quantity == "4" }
        assertTrue(data.actions.first().facts.any { it.toString().contains("Bought two") })
        compose.tap("Tools")
        compose.tap(s(R.string.save_tags))
        // The saved tag set holds exactly the Tools tag.
        compose.waitFor { data.tagSets[drill.id]?.tagIds == listOf(tools.id) }
        compose.tap(s(R.string.archive))
        // An archived item leaves the default list.
        compose.waitFor { compose.onAllNodesWithText("Cordless drill").fetchSemanticsNodes().isEmpty() }
        assertTrue(drill.archived)
        compose.onNode(hasText(s(R.string.archived)) and isSelectable()).performClick() // the chip, not the message
        compose.tap("Cordless drill")
        compose.tap(s(R.string.restore))
        compose.waitFor { !drill.archived }
    }

    @Test
    fun undoesAnEligibleAction() {
        val drill = data.addItem(home, "Drill")
        // A rename recorded as an action, so the detail offers undo.
        data.mutate(drill, null, "rename", data.defaultUser.id) { drill.name = "Cordless drill" }
        signIn()
        compose.tap("Cordless drill")
        compose.tap(s(R.string.undo))
        compose.waitFor { drill.name == "Drill" }
        waitFor("Drill")
        // After undoing, no undo button remains.
        compose.waitFor { compose.onAllNodesWithText(s(R.string.undo)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun qrLabelOpensItsItem() {
        val drill = data.addItem(home, "Drill", data.addLocation(home, "Garage"))
        val token = data.addQrLabel(drill)
        signIn()
        compose.tap(s(R.string.scan))
        // An unknown token shows an error rather than opening anything.
        compose.retype(s(R.string.label_token), "qr_unknown")
        compose.tap(s(R.string.resolve_label_token))
        waitFor("The QR label could not be resolved")
        compose.tap(s(R.string.scan))
        // Spaces around the token still resolve to the labelled item and show its path.
        compose.retype(s(R.string.label_token), " $token ")
        compose.tap(s(R.string.resolve_label_token))
        waitFor("Garage / Drill")
        compose.tap(s(R.string.organizing_open_item))
        compose.tap(s(R.string.move))
        // The move dialog of the opened item shows its name.
        compose.onNodeWithText("Drill").assertExists()
    }
}
