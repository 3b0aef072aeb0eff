/*
 * Launches MainActivity under Robolectric while SiteStandIn serves the stubs/site folder, then
 * prints every text on screen and the WebView's last loaded URL.
 */
package com.example.lokalniturista

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SiteStandIn

/**
 * Starts the app the way Android does, with Robolectric as the host and the site stand-in serving
 * stubs/site, and prints what the screen shows and the URL the WebView loads. Not part of the test
 * suite: see README.md for the command.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run(): Unit = SiteStandIn(File("stubs/site")).use {
        // Waiting for the update dialog's download button means the startup update check has
        // answered, so stubs/site must offer a newer version or the wait times out after ten
        // seconds.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("Stáhnout aktualizaci")
            // Every string contains the empty string, so this matcher picks every node that has
            // text; the unmerged tree lists texts inside buttons separately.
            val texts = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            println("Screen: " + texts.joinToString(" | "))
            scenario.onActivity { println("WebView loads: " + shadowOf(it.webView).lastLoadedUrl) }
        }
    }
}
