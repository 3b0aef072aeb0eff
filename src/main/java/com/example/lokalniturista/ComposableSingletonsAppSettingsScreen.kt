package com.example.lokalniturista

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Settings-screen button contents held as single shared lambdas, so recomposition reuses them.
 */
internal object ComposableSingletonsAppSettingsScreen {
    /**
     * Back label in the accent gold rather than the default text color.
     */
    var `lambda-1`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "‹ Zpět",
            color = Color(0xFFD49A31)
        )
    }
    var `lambda-2`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Povolit oznámení v Androidu"
        )
    }
    var `lambda-3`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Zvuk a další nastavení v Androidu"
        )
    }
}
