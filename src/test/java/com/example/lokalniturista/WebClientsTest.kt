/*
 * Calls the WebView clients directly, both those MainActivity installed and fresh
 * MainAppWebViewClient and MainAppWebChromeClient instances fed with the mutable states below. It
 * covers the file chooser round trip, which pages are blocked, page start and finish bookkeeping,
 * the progress threshold, location prompts and chooser forwarding.
 */
package com.example.lokalniturista

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebClientsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val activity get() = rule.activity
    private val webView get() = activity.webView!!
    /**
     * States shared with the fresh clients: the current URL starts at the site root and both
     * loading flags start true, so a test sees when a client clears them.
     */
    private val currentUrl = mutableStateOf("https://beer-map.example")
    private val isRefreshing = mutableStateOf(true)
    private val isInitialLoading = mutableStateOf(true)

    /**
     * A single-file image chooser whose createIntent gives the GET_CONTENT intent the activity is
     * expected to start.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun pageFileChooserStartsThePickerAndHandsThePickOrNullBack() {
        val picked = mutableMapOf<String, Array<Uri>?>()
        val callback = { name: String -> ValueCallback<Array<Uri>> { picked[name] = it } }
        val photo = Uri.parse("content://media/photo/1")

        assertTrue(webView.webChromeClient!!.onShowFileChooser(webView, callback("first"), params))
        // The chooser is started for a result, so the test can answer it with receiveResult.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), picked["first"])

        // A second chooser cancels the one still open; a cancelled pick hands null on.
        webView.webChromeClient!!.onShowFileChooser(webView, callback("second"), params)
        webView.webChromeClient!!.onShowFileChooser(webView, callback("third"), params)
        // containsKey separates a null answer from no answer at all.
        assertTrue(picked.containsKey("second") && picked["second"] == null)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertTrue(picked.containsKey("third") && picked["third"] == null)
    }

    @Test
    fun webViewClientBlocksUntrustedPagesAndTracksTrustedOnes() {
        val client = MainAppWebViewClient(activity, currentUrl, isRefreshing, isInitialLoading)
        // Installed on the UI thread so onPageStarted can attach and remove the JavaScript
        // interface on this WebView.
        rule.runOnUiThread { webView.webViewClient = client }

        // True blocks an off-site main-frame navigation; false lets a site page load.
        assertTrue(client.shouldOverrideUrlLoading(webView, webRequest("https://evil.example/")))
        assertFalse(client.shouldOverrideUrlLoading(webView, webRequest("https://beer-map.example/mapa-mist")))
        // An off-site main-frame request is answered with a 403 response, while an off-site
        // subresource and any site request return null, which lets the WebView load them normally.
        assertEquals(403, client.shouldInterceptRequest(webView, webRequest("https://evil.example/"))!!.statusCode)
        assertNull(client.shouldInterceptRequest(webView, webRequest("https://evil.example/a.js", forMainFrame = false)))
        assertNull(client.shouldInterceptRequest(webView, webRequest("https://beer-map.example/")))

        rule.runOnUiThread {
            // A start on the site host sets isTrustedContent, records the URL and attaches
            // "AndroidInterface".
            client.onPageStarted(webView, "https://beer-map.example/vylet/1", null)
            assertTrue(activity.isTrustedContent)
            assertEquals("https://beer-map.example/vylet/1", currentUrl.value)
            assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidInterface"))

            // An off-site start clears the flag and detaches the interface but keeps the last site
            // URL.
            client.onPageStarted(webView, "https://evil.example/", null)
            assertFalse(activity.isTrustedContent)
            assertEquals("https://beer-map.example/vylet/1", currentUrl.value)
            assertNull(shadowOf(webView).getJavascriptInterface("AndroidInterface"))

            client.onPageFinished(webView, "https://beer-map.example/vylet/1")
        }
        // Finishing a page clears both loading flags.
        assertFalse(isRefreshing.value || isInitialLoading.value)
    }

    @Test
    fun chromeClientReportsProgressGrantsLocationOnTrustedPagesAndHandsChoosersOn() {
        var handed: ValueCallback<Array<Uri>>? = null
        // This client records the callback its chooser handler receives and reports success.
        val client = MainAppWebChromeClient(mutableStateOf(0), isRefreshing, isInitialLoading, { callback, _ ->
            handed = callback
            true
        }, currentUrl)
        val progress = mutableStateOf(0)
        val reporting = MainAppWebChromeClient(progress, isRefreshing, isInitialLoading, { _, _ -> false }, currentUrl)

        // At 89 the progress is stored but the loading flags stay set; 90 clears both.
        reporting.onProgressChanged(webView, 89)
        assertEquals(89, progress.value)
        assertTrue(isRefreshing.value && isInitialLoading.value)
        reporting.onProgressChanged(webView, 90)
        assertFalse(isRefreshing.value || isInitialLoading.value)

        val granted = mutableListOf<Boolean>()
        // A grant counts only when allowed and not retained.
        val geolocation = GeolocationPermissions.Callback { _, allow, retain -> granted += allow && !retain }
        client.onGeolocationPermissionsShowPrompt("https://beer-map.example", geolocation)
        client.onGeolocationPermissionsShowPrompt("https://evil.example", geolocation)
        currentUrl.value = "https://evil.example/"
        // The site origin is refused once the current page is off-site, giving true, false, false.
        client.onGeolocationPermissionsShowPrompt("https://beer-map.example", geolocation)
        assertEquals(listOf(true, false, false), granted)

        val callback = ValueCallback<Array<Uri>> {}
        // The handler's true and the same callback come through unchanged.
        assertTrue(client.onShowFileChooser(webView, callback, params))
        assertSame(callback, handed)
    }
}
