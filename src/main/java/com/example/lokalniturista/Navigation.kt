/*
 * Hosts a single-destination Navigation 3 display. The back stack starts at Main, and back presses
 * pop its last key. The Main entry renders MainScreen, whose onNavigate pushes keys onto that same
 * stack.
 */
package com.example.lokalniturista

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.example.lokalniturista.ui.main.MainScreen
import kotlinx.serialization.Serializable

/** The main screen's nav key. */
@Serializable
data object Main : NavKey

@Composable
fun MainNavigation() {
    // rememberNavBackStack saves its keys across configuration changes and process death, which is
    // why Main is marked @Serializable.
    val backStack = rememberNavBackStack(Main)

    NavDisplay(
        backStack = backStack,
        onBack = { backStack.removeLastOrNull() },
        entryProvider = entryProvider {
            entry<Main> {
                MainScreen(
                    onNavigate = { backStack.add(it) },
                    modifier = Modifier
                        .safeDrawingPadding()
                        .padding(16.dp)
                )
            }
        }
    )
}
