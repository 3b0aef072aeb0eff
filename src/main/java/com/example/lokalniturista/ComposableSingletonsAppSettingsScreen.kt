/*
 * Holds fixed composable labels for the settings screen: an amber back label and two labels about
 * Android's notification settings. Their RowScope receiver lets each fill any slot typed
 * RowScope.() -> Unit, such as Material3 button content.
 */
package com.example.lokalniturista

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsAppSettingsScreen {
    val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "‹ Zpět",
            color = Color(0xFFD49A31)
        )
    }
    val allowNotificationsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Povolit oznámení v Androidu"
        )
    }
    val androidNotificationSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Zvuk a další nastavení v Androidu"
        )
    }
}
