/*
 * Runs UI tests of the Scan tab through the AppTest harness. openScan() signs in, opens the tab
 * and keeps the activity scenario. Tests then attach or capture media by answering the intent the
 * app started, pick a location, and send prompts with ask(). ask() waits for the plan summary the
 * server produces. Server knobs set in `data` before opening (chunk size, failing scans,
 * endpoints) shape each run, and assertions read the server's stored media, chats and entities.
 */
package com.bridavio.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** J22-J26: the Scan tab (locations, assistant, video scan, plan, history) against the stand-in. */
@RunWith(AndroidJUnit4::class)
class OrganizingTest : AppTest() {
    /**
     * Kept from signIn() so answer() can reach the running activity.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** FileProvider keeps its roots in a static map: drop the previous test's (another app data folder). */
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    private fun openScan() {
        scenario = signIn()
        // Waits for the tab bar before clicking, since sign-in finishes asynchronously.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("tab_Scan")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("tab_Scan").performClick()
        waitFor(s(R.string.organizing_select_location))
    }

    /** Opens the location dialog (no location chosen yet) and picks [path]. */
    private fun pick(path: String) {
        compose.onNodeWithText(s(R.string.organizing_select_location)).performClick()
        click(path)
    }

    /**
     * performTextInput inserts into the prompt without clearing it, so later calls add to what is
     * there.
     */
    private fun type(text: String) = compose.onNodeWithText(s(R.string.organize_prompt)).performTextInput(text)

    /** Sends [text] and waits for the plan it leads to, whose summary is [summary]. */
    private fun ask(text: String, summary: String) {
        type(text)
        tap(s(R.string.organizing_start))
        // Plans can take longer than other steps, hence 30 s.
        compose.waitUntil(30_000) { has(summary) }
    }

    /** Answers the intent the app started for a result with RESULT_OK and what [answer] gives. */
    private fun answer(answer: (Intent) -> Intent?) = scenario.onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        // Delivers the result to the app as though the started activity had finished.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer(started.intent))
    }

    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun locationsLoadPickAndSearch() {
        val garage = data.addLocation(data.defaultWorkspace, "Garage")
        data.addLocation(data.defaultWorkspace, "Shelf", garage)
        data.addItem(data.defaultWorkspace, "Hammer", data.addLocation(data.defaultWorkspace, "Kitchen"))
        openScan()
        // Neither text nor media (blank text is none): the request is refused.
        type("   ")
        compose.onNodeWithText(s(R.string.organizing_start)).assertIsNotEnabled()
        compose.onNodeWithText(s(R.string.organizing_select_location)).performClick()
        waitFor("* Kitchen")
        compose.onNodeWithText(s(R.string.organizing_find_locations)).performTextInput(" shelf ")
        // The trimmed, case-insensitive search leaves only the nested Shelf path.
        compose.waitUntil(5_000) { !has("* Kitchen") && !has("Garage") }
        click("Garage / Shelf")
        waitFor("Garage / Shelf")
        type("Add a lamp")
        // With a location chosen and real text, the request can start.
        compose.onNodeWithText(s(R.string.organizing_start)).assertIsEnabled()
    }

    @Test
    fun photoUploadsInChunksThenClarificationGivesPlan() {
        // 600 KiB at 64 KiB per chunk needs 10 upload chunks, the last one 24 KiB.
        data.uploadChunkBytes = 64 * 1024
        openScan()
        click(s(R.string.organizing_attach))
        // Placed under the cache's captures folder so FileProvider can give a content URI for it.
        val file = File(context.cacheDir, "captures/shelf.gif").apply { parentFile!!.mkdirs(); writeBytes(Random.nextBytes(600 * 1024)) }
        answer { intent ->
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
            Intent().setData(FileProvider.getUriForFile(context, "com.bridavio.app.files", file))
        }
        waitFor("shelf.gif")
        tap(s(R.string.organizing_start))
        // Keeps the text before the number, so any percentage matches as a substring.
        val uploading = s(R.string.organizing_upload_percent, 0).substringBefore('0')
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(uploading, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        waitFor(s(R.string.organizing_clarification), 30_000)
        // The server got the whole file with its GIF content type.
        assertTrue(data.media.values.any { it.contentType == "image/gif" && it.bytes.size == 600 * 1024 })
        ask("Add a torch", "Add torch to the top level")
        assertTrue(compose.onAllNodesWithText("I can do this", substring = true).fetchSemanticsNodes().isNotEmpty())
        // The answer continued the session, with the photo of the question.
        assertEquals(listOf(listOf("photo"), listOf("photo")), data.chats.values.single().turns.map { turn -> turn.media.map { it.second } })
    }

    @Test
    fun voiceRecordingIsSentAsVoice() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openScan()
        click(s(R.string.record_voice))
        // Fills the recording file the app created with 2048 bytes, the size checked on the
        // server.
        File(context.cacheDir, "captures").listFiles()!!.single { it.name.startsWith("voice-") }.writeBytes(Random.nextBytes(2048))
        click(s(R.string.organizing_stop_recording))
        waitFor(s(R.string.upload_audio))
        ask("Add a torch", "Add torch to the top level")
        assertEquals(listOf("voice"), data.chats.values.single().turns.single().media.map { it.second })
        // The voice note is stored as audio/mp4 with all 2048 bytes.
        assertEquals("audio/mp4" to 2048, data.media.values.single().let { it.contentType to it.bytes.size })
    }

    /** A camera photo is re-encoded before upload: 3000x2000 is sampled to 1500x1000 (area over 5 MP). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cameraPhotoIsReencodedWithinBounds() {
        // Permission is granted first so the app can start the camera intent.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        openScan()
        click(s(R.string.take_photo))
        answer { intent ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
            // The app supplies where the capture should be written.
            val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            val photo = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            // Writes the JPEG to the captures file named by the URI's last segment, where the app
            // reads it back.
            File(context.cacheDir, "captures/" + output.lastPathSegment).outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // No result data: the photo is already at the output URI.
            null
        }
        waitFor(s(R.string.upload_photo))
        ask("Add a torch", "Add torch to the top level")
        val sent = data.media.values.single()
        // Reads only the dimensions, without decoding pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(sent.bytes, 0, sent.bytes.size, bounds)
        assertEquals(listOf("image/jpeg", 1500, 1000), listOf(sent.contentType, bounds.outWidth, bounds.outHeight))
    }

    @Test
    fun videoScanFailsThenRetryShowsResultTree() {
        data.addLocation(data.defaultWorkspace, "Shelf", data.addLocation(data.defaultWorkspace, "Garage"))
        // The first scan fails, so the retry is what produces the result.
        data.failNextScan()
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        openScan()
        click(s(R.string.organizing_record_video))
        answer { intent ->
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, intent.action)
            val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            File(context.cacheDir, "captures/" + output.lastPathSegment).writeBytes(Random.nextBytes(4096))
            null
        }
        waitFor(s(R.string.upload_video))
        waitFor(s(R.string.organizing_video_room))
        type("a drill")
        compose.onNodeWithText(s(R.string.organizing_select_location)).performClick()
        waitFor("Garage")
        // A video goes to a top-level location only: no nested one, no automatic choice.
        assertTrue(!has("Garage / Shelf") && !has(s(R.string.organizing_auto_location)))
        click("Garage")
        tap(s(R.string.organizing_start))
        waitFor(s(R.string.scan_failed), 30_000)
        tap(s(R.string.organizing_retry))
        // The returned node is scrolled into view so the rows below it can be seen.
        waitFor("drill · " + s(R.string.organizing_added_provisional), 30_000).performScrollTo()
        waitFor("Garage · " + s(R.string.organizing_existing))
        // Two result rows are shown: the added drill and the existing Garage.
        waitFor(s(R.string.progress_count, 2, 2))
        tap("drill · " + s(R.string.organizing_added_provisional))
        waitFor(s(R.string.move))
        // The drill now exists on the server under Garage.
        assertTrue(data.entities.values.any { it.name == "drill" && it.parentId == data.entities.values.first { l -> l.name == "Garage" }.id })
    }

    @Test
    fun planRejectedThenConfirmedByFallbackOpensItem() {
        val garage = data.addLocation(data.defaultWorkspace, "Garage")
        // The server's combined plan endpoint is switched off for this test.
        data.combinedPlanEndpoint = false
        openScan()
        pick("Garage")
        ask("Add a torch", "Add torch to Garage")
        tap(s(R.string.reject_plan))
        waitFor(s(R.string.plan_status, s(R.string.token_rejected), "low"))
        // "2 ×" shows that the quantity was read from the prompt.
        ask("Add 2 batteries", "Add 2 × batteries to Garage")
        tap(s(R.string.confirm_execute))
        waitFor(s(R.string.plan_status, s(R.string.token_executed), "low"), 30_000)
        val item = data.entities.values.single { it.name == "batteries" }
        assertEquals(garage.id to "2", item.parentId to item.quantity)
        // The rejected torch plan created nothing.
        assertTrue(data.entities.values.none { it.name == "torch" })
        tap("batteries · " + s(R.string.organizing_added))
        waitFor(s(R.string.move))
    }

    /** The item changed after the plan was made: confirming answers 409, the re-read plan shows conflicted. */
    @Test
    fun staleConfirmationShowsConflictedPlan() {
        val torch = data.addItem(data.defaultWorkspace, "torch")
        data.addLocation(data.defaultWorkspace, "Garage")
        openScan()
        pick("Garage")
        ask("Move the torch to the garage", "Move torch to Garage")
        // Bumps the item's version under the data lock, so the plan no longer matches the item.
        synchronized(data) { torch.version++ }
        tap(s(R.string.confirm_execute))
        waitFor(s(R.string.plan_status, s(R.string.token_conflicted), "low"), 15_000)
        // A conflicted plan offers no confirm button.
        compose.onNodeWithText(s(R.string.confirm_execute)).assertDoesNotExist()
        // Nothing was moved.
        assertEquals(null, torch.parentId)
        tap(s(R.string.organizing_open_item))
        waitFor(s(R.string.move))
    }

    @Test
    fun historyReopensPastConversation() {
        openScan()
        ask("Add a torch", "Add torch to the top level")
        ask("Add a lamp", "Add lamp to the top level")
        compose.onNodeWithTag("tab_Activity").performClick()
        // Opens the first conversation from the Activity tab's history.
        click("Add a torch")
        compose.waitUntil(15_000) { has("Add torch to the top level") }
        // Only the reopened conversation's plan is shown, not the later one.
        assertTrue(!has("Add lamp to the top level"))
    }
}
