/*
 * Launches MainActivity on a fixed phone-sized configuration with native graphics and waits for
 * the sign-in screen. It then prints every text in the semantics tree and writes a PNG screenshot.
 * Apart from the wait for the continue-login text, it makes no assertions.
 */
package com.bridavio.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.core.view.captureToBitmap
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * J1: MainActivity opens on the right first screen. Also the README's start command: it prints
 * the text on the screen and saves a screenshot to target/start-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest : AppTest() {
    @Test
    fun opensOnSignInWithTheSavedServer() {
        val scenario = launch()
        waitFor(s(R.string.auth_continue_login))
        compose.waitForIdle()
        // Walks each root level by level: `generateSequence` starts from [root], maps each level
        // to all its children and stops at an empty level. `flatten` then yields the nodes
        // breadth-first, and each node with Text contributes its parts joined by spaces.
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        }
        println("Screen of MainActivity (server ${server.origin}):\n" + texts.joinToString("\n") { "  $it" })
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        // `captureToBitmap` suspends, so it runs inside `runBlocking`; NATIVE graphics mode lets
        // the capture hold rendered pixels.
        val bitmap = runBlocking { activity.window.decorView.captureToBitmap() }
        // The path is relative to the working directory, and the quality value of 100 has no
        // effect on PNG output.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
    }
}
