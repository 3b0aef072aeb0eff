/*
 * Keeps the WebView on URLs accepted by isTrustedWebUrl and mirrors navigation into shared Compose
 * state. Untrusted link clicks are cancelled in shouldOverrideUrlLoading. Untrusted main-frame
 * loads are answered with a 403 stub in shouldInterceptRequest. Any untrusted page that still
 * starts is stopped in onPageStarted, which also removes the AndroidInterface bridge. Trusted
 * starts, page finishes and history updates write currentUrl, and onPageFinished also clears both
 * loading flags.
 */
package com.example.lokalniturista

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import java.io.ByteArrayInputStream

class MainAppWebViewClient(
    private val context: Context,
    private val currentUrl: MutableState<String>,
    private val isRefreshing: MutableState<Boolean>,
    private val isInitialLoading: MutableState<Boolean>
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returning true cancels the navigation, so any URL that isTrustedWebUrl rejects is never
        // followed.
        return !isTrustedWebUrl(request?.url?.toString())
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // Main-frame navigations to untrusted origins get an empty 403 page
        if (request?.isForMainFrame == true && !isTrustedWebUrl(request.url.toString())) {
            return WebResourceResponse(
                "text/plain",
                "UTF-8",
                403,
                "Forbidden",
                emptyMap(),
                ByteArrayInputStream("Blocked origin".toByteArray())
            )
        }

        return super.shouldInterceptRequest(view, request)
    }

    /**
     * This runs for every page start, trusted or not, but only when the context is a MainActivity.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        (context as? MainActivity)?.updateTrustedContent(url)

        if (!isTrustedWebUrl(url)) {
            view?.stopLoading()
            view?.removeJavascriptInterface("AndroidInterface")
            return
        }

        // The currentUrl state is set only after the trust check, so it never records a blocked
        // URL from a page start.
        super.onPageStarted(view, url, favicon)
        url?.let { currentUrl.value = it }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        url?.let { currentUrl.value = it }
        isRefreshing.value = false
        isInitialLoading.value = false
    }

    /**
     * This keeps currentUrl in step with history entries as well as with page start and finish
     * events.
     */
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        url?.let { currentUrl.value = it }
    }
}
