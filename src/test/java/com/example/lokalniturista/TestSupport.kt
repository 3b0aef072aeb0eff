/*
 * Shared helpers for the Robolectric tests: a hand-made WebResourceRequest for calling WebView
 * clients directly, serving a site folder with an update descriptor, and a wait for text that
 * appears later.
 */
package com.example.lokalniturista

import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import stubs.SiteStandIn

/** A WebView request as the WebView hands it to its client. */
fun webRequest(url: String, forMainFrame: Boolean = true) = object : WebResourceRequest {
    // Every request is a GET with no headers, no redirect and a user gesture; only the URL and
    // main-frame flag vary.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = forMainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Starts the site stand-in on [folder], with [descriptor] written as its api/verze.php. */
fun serveSite(folder: File, descriptor: String): SiteStandIn {
    // The api folder must exist before writeText can create the file.
    File(folder, "api").mkdirs()
    File(folder, "api/verze.php").writeText(descriptor)
    // Returned open; callers close it with use.
    return SiteStandIn(folder)
}

/** An update descriptor as the site serves it, for the manifest's versionCode 1. */
fun updateDescriptor(versionCode: Int, required: Boolean = false) =
    """{"versionCode": $versionCode, "versionName": "1.$versionCode", "apkUrl": "https://beer-map.example/app.apk",
       "required": $required, "changelog": "Nová mapa míst"}"""

/** Waits for a text that arrives from another thread, e.g. after the update check. */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
