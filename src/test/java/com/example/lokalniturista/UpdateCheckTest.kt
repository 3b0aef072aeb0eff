/*
 * Tests the update check both through MainActivity's automatic dialog and through
 * checkForAppUpdate called directly. launchWithUpdate serves a descriptor, launches the activity
 * and waits until the dialog shows before running the body; check serves one descriptor or none
 * and blocks until the callback answers.
 */
package com.example.lokalniturista

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import stubs.SiteStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    private fun launchWithUpdate(descriptor: String, test: () -> Unit) = serveSite(folder.root, descriptor).use {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Stáhnout aktualizaci")
            test()
        }
    }

    private fun check(descriptor: String?): Result<AppUpdateInfo?> {
        File(folder.root, "api").deleteRecursively()
        val site = if (descriptor != null) serveSite(folder.root, descriptor) else SiteStandIn(folder.root)
        site.use {
            var result: Result<AppUpdateInfo?>? = null
            checkForAppUpdate(ApplicationProvider.getApplicationContext()) { result = it }
            // Polls up to 200 times 50 ms, idling the main looper each time so a callback posted
            // there can run.
            repeat(200) {
                if (result == null) {
                    Thread.sleep(50)
                    shadowOf(Looper.getMainLooper()).idle()
                }
            }
            // Throws if no answer came within those ten seconds.
            return result!!
        }
    }

    @Test
    fun newerVersionShowsDialogAndDownloadOpensTheApk() = launchWithUpdate(updateDescriptor(5)) {
        // updateDescriptor(5) gives versionName 1.5, shown in the title.
        rule.onNodeWithText("🚀 Nová verze 1.5 je k dispozici!").assertExists()
        rule.onNodeWithText("Nová mapa míst").assertExists()
        rule.onNodeWithText("Stáhnout aktualizaci").performClick()

        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // Downloading opens the apkUrl in another app and closes the dialog.
        assertEquals("https://beer-map.example/app.apk", started.dataString)
        rule.onNodeWithText("Stáhnout aktualizaci").assertDoesNotExist()
    }

    @Test
    fun laterClosesTheDialogAndTheSettingsButtonFindsTheUpdateAgain() = launchWithUpdate(updateDescriptor(5)) {
        rule.onNodeWithText("Později").performClick()
        rule.onNodeWithText("Stáhnout aktualizaci").assertDoesNotExist()

        rule.onNodeWithText("Více").performClick()
        rule.onNodeWithText("Nastavení").performClick()
        // Dismissing does not stop a manual check from finding the same update.
        rule.onNodeWithText("Zkontrolovat aktualizace").performScrollTo().performClick()
        rule.waitForText("Stáhnout aktualizaci")
    }

    @Test
    fun requiredUpdateHasNoLaterAndIgnoresBack() = launchWithUpdate(updateDescriptor(5, required = true)) {
        rule.onNodeWithText("Později").assertDoesNotExist()
        // A required update keeps its dialog when back is pressed on it.
        rule.runOnIdle { (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Stáhnout aktualizaci").assertExists()
    }

    @Test
    fun updateCheckAcceptsOnlyANewerValidDescriptor() {
        assertEquals(5, check(updateDescriptor(5)).getOrThrow()!!.versionCode)
        // Equal to the manifest's versionCode 1, so success with null.
        assertNull(check(updateDescriptor(1)).getOrThrow())
        // A descriptor lacking versionName, required and changelog fails rather than returning
        // null.
        assertTrue(check("""{"versionCode": 5, "apkUrl": "https://beer-map.example/app.apk"}""").isFailure)
        // An apkUrl off the site host fails too, as does serving no descriptor.
        assertTrue(check(updateDescriptor(5).replace("beer-map.example/app.apk", "evil.example/app.apk")).isFailure)
        assertTrue(check(null).isFailure)
    }
}
