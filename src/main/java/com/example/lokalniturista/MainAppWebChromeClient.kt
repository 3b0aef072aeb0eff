/*
 * Pushes WebView load progress into shared Compose state and clears the refresh and
 * initial-loading flags near completion. File-chooser requests go to a handler the caller
 * supplies, and geolocation prompts are answered against the currentUrl state.
 */
package com.example.lokalniturista

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState

class MainAppWebChromeClient(
    private val loadProgress: MutableState<Int>,
    private val isRefreshing: MutableState<Boolean>,
    private val isInitialLoading: MutableState<Boolean>,
    private val onShowFileChooserHandler: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    private val currentUrl: MutableState<String>
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        loadProgress.value = newProgress

        // A value of 90 or more counts as loaded, so a page reporting 95 already hides both
        // indicators before reaching 100.
        if (newProgress >= 90) {
            isRefreshing.value = false
            isInitialLoading.value = false
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Under the WebChromeClient contract, returning true means the handler takes charge of
        // invoking filePathCallback later.
        return onShowFileChooserHandler(filePathCallback, fileChooserParams)
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        // Location is granted only when both the requesting origin and the shown page are trusted
        val isTrustedOrigin = isTrustedWebUrl(origin) && isTrustedWebUrl(currentUrl.value)
        // Passing false for retain means the answer is not remembered, so the origin is asked
        // again on its next request.
        callback.invoke(origin, isTrustedOrigin, false)
    }
}
