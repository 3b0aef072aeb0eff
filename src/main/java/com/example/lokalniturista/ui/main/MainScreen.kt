/*
 * Hosts MainAppScreen inside a Box carrying the caller's modifier and wires it to the surrounding
 * MainActivity: its incoming link and intent go in, file chooser requests go to the activity, and
 * the created WebView is stored on the activity.
 */
package com.example.lokalniturista.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation3.runtime.NavKey
import com.example.lokalniturista.MainActivity
import com.example.lokalniturista.MainAppScreen

/**
 * The Main entry: MainAppScreen for the activity that hosts it. Any other host gets no incoming
 * link and no file chooser.
 */
@Composable
fun MainScreen(onNavigate: (NavKey) -> Unit, modifier: Modifier = Modifier) {
    val activity = LocalContext.current as? MainActivity
    Box(modifier) {
        MainAppScreen(
            incomingLink = activity?.incomingLink,
            intent = activity?.intent,
            onShowFileChooserHandler = { callback, params -> activity?.onShowFileChooser(callback, params) ?: false },
            onWebViewRefCreated = { activity?.webView = it }
        )
    }
}
