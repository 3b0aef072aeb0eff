/*
 * Checks MainActivity's web shell end to end under Robolectric: the splash over the first load,
 * which launch URLs are honoured, bottom tabs and the "Více" sheet, off-site links, and
 * isTrustedWebUrl itself. URLs are read from the shadow WebView's last loaded URL, so each
 * assertion sees only the most recent load.
 */
package com.example.lokalniturista

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Non-null once MainScreen has passed the created WebView to the activity.
     */
    private val webView get() = rule.activity.webView!!
    private val loadedUrl get() = shadowOf(webView).lastLoadedUrl

    private fun launchedUrl(intent: Intent): String? {
        var url: String? = null
        // setClass turns each test intent into an explicit one for MainActivity, and the URL is
        // read inside onActivity before the scenario closes.
        ActivityScenario.launch<MainActivity>(intent.setClass(rule.activity, MainActivity::class.java)).use { scenario ->
            rule.waitForIdle()
            scenario.onActivity { url = shadowOf(it.webView).lastLoadedUrl }
        }
        return url
    }

    @Test
    fun startShowsSplashOverSiteRootUntilFirstPageFinishes() {
        rule.onNodeWithText("LOKÁLNÍ TURISTA").assertIsDisplayed()
        assertEquals("https://beer-map.example", loadedUrl)

        // Finishing the first page by hand on the UI thread is what removes the splash.
        rule.runOnUiThread { webView.webViewClient.onPageFinished(webView, loadedUrl) }
        rule.onNodeWithText("LOKÁLNÍ TURISTA").assertDoesNotExist()
    }

    @Test
    fun launchIntentStartsAtItsUrlOnlyWhenTrusted() {
        assertEquals("https://beer-map.example/vylet/5", launchedUrl(Intent().putExtra("url", "https://beer-map.example/vylet/5")))
        // An off-site url extra does not replace a VIEW link on the site host.
        assertEquals(
            "https://beer-map.example/mapa-mist",
            launchedUrl(Intent(Intent.ACTION_VIEW, Uri.parse("https://beer-map.example/mapa-mist")).putExtra("url", "https://evil.example/"))
        )
        // Plain http is rejected, so the start falls back to the site root.
        assertEquals("https://beer-map.example", launchedUrl(Intent().putExtra("url", "http://beer-map.example/")))
    }

    @Test
    fun tabLoadsItsUrlAndActiveTabScrollsToTop() {
        // The site root counts as Home, so tapping it scrolls instead of loading /domov.
        rule.onNodeWithText("Domov").performClick()
        assertEquals("https://beer-map.example", loadedUrl)
        // The tab keeps the loaded root and only scrolls through evaluated JavaScript.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("window.scrollTo"))

        rule.onNodeWithText("Mapa").performClick()
        assertEquals("https://beer-map.example/mapa-mist", loadedUrl)
    }

    @Test
    fun moreSheetEntriesLoadTheirUrlAndSettingsOpensTheSettingsScreen() {
        rule.onNodeWithText("Více").performClick()
        rule.onNodeWithText("Statistiky").performClick()
        assertEquals("https://beer-map.example/statistiky", loadedUrl)
        // Picking an entry also closes the sheet.
        rule.onNodeWithText("DALŠÍ MOŽNOSTI").assertDoesNotExist()

        rule.onNodeWithText("Více").performClick()
        rule.onNodeWithText("Odhlásit se").performScrollTo().performClick()
        assertEquals("https://beer-map.example/odhlaseni", loadedUrl)

        rule.onNodeWithText("Více").performClick()
        rule.onNodeWithText("Nastavení").performClick()
        rule.onNodeWithText("OZNÁMENÍ").assertIsDisplayed()
    }

    @Test
    fun offSiteLinkGoesToAnotherAppAndBackClosesSettings() {
        // False lets the WebView follow an on-site link itself and starts nothing.
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(webView, webRequest("https://beer-map.example/skupiny")))
        assertNull(shadowOf(rule.activity.application).nextStartedActivity)
        // True means the client took an off-site link and handed it to another app as ACTION_VIEW,
        // leaving the WebView's URL unchanged.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, webRequest("https://maps.example/place")))
        val started = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://maps.example/place", started.dataString)
        assertEquals("https://beer-map.example", loadedUrl)

        rule.onNodeWithText("Více").performClick()
        rule.onNodeWithText("Nastavení").performClick()
        // System back closes the settings overlay.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("OZNÁMENÍ").assertDoesNotExist()
    }

    @Test
    fun trustedUrlIsHttpsOnTheSiteHostOnly() {
        // Accepted: any letter case in scheme or host, and the explicit default port 443.
        listOf(
            "https://beer-map.example", "https://BEER-MAP.example/mapa-mist", "HTTPS://beer-map.example:443/x"
        ).forEach { assertTrue(it, isTrustedWebUrl(it)) }
        // Rejected: null, empty, http, a subdomain, a longer host that only starts with the site
        // name, another port, user info, a space and a non-web scheme; toString gives the null
        // case a message.
        listOf(
            null, "", "http://beer-map.example/", "https://sub.beer-map.example/", "https://beer-map.example.evil.example/",
            "https://beer-map.example:8443/", "https://user@beer-map.example/", "https://beer map.example/", "app:settings"
        ).forEach { assertFalse(it.toString(), isTrustedWebUrl(it)) }
    }
}
