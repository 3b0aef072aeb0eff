/*
 * Drives the real settings overlay inside MainActivity: switching a notification kind and
 * reopening, the two Android buttons, and the manual update check against a served descriptor.
 * Each test first reaches the overlay through the "Více" sheet.
 */
package com.example.lokalniturista

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppSettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val folder = TemporaryFolder()

    private fun openSettings() {
        rule.onNodeWithText("Více").performClick()
        rule.onNodeWithText("Nastavení").performClick()
    }

    /**
     * Scrolls first because the Android and update buttons can sit below the visible part of the
     * scrolling column.
     */
    private fun clickButton(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun switchedOffKindIsSavedAndShownOffWhenReopened() {
        openSettings()
        // Kinds start enabled; clicking the label toggles because the whole row is the toggleable
        // node.
        rule.onNodeWithText("Nové výlety").assertIsOn().performClick()
        // A fresh NotificationPreferences sees the change, so it was stored, not only held in
        // composition state.
        val preferences = NotificationPreferences(rule.activity)
        assertFalse(preferences.isEnabled(NotificationKind.TRIP))
        assertTrue(preferences.isEnabled(NotificationKind.PLACE))

        rule.onNodeWithText("‹ Zpět").performClick()
        rule.onNodeWithText("OZNÁMENÍ").assertDoesNotExist()
        openSettings()
        // The reopened screen re-reads storage, so TRIP stays off and PLACE stays on.
        rule.onNodeWithText("Nové výlety").assertIsOff()
        rule.onNodeWithText("Nová místa").assertIsOn()
    }

    @Test
    fun androidButtonsOpenNotificationSettingsAndAskForThePermission() {
        openSettings()
        clickButton("Zvuk a další nastavení v Androidu")
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(rule.activity.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        clickButton("Povolit oznámení v Androidu")
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun updateButtonSaysWhenTheAppIsCurrentOrTheCheckFailed() {
        openSettings()
        // versionCode 1 matches the manifest, so the check succeeds without an update.
        serveSite(folder.root, updateDescriptor(1)).use {
            clickButton("Zkontrolovat aktualizace")
            rule.waitForText("Máte nejnovější verzi aplikace.")
        }
        // The site is closed by now, so the same check fails.
        clickButton("Zkontrolovat aktualizace")
        rule.waitForText("Kontrola aktualizací se nezdařila.")
    }
}
