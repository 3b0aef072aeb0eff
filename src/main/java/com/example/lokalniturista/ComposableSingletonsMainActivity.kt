/*
 * Holds fixed composable content for the main activity: a splash wrapper and two labels, a bold
 * install label and a slate-grey decline label. Being top-level singletons, the lambdas are built
 * once and reused on each recomposition.
 */
package com.example.lokalniturista

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsMainActivity {
    /**
     * The AnimatedVisibilityScope receiver lets this be passed straight as AnimatedVisibility
     * content.
     */
    val splashContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        BeerSplashScreen()
    }
    val installUpdateLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Stáhnout a nainstalovat",
            fontWeight = FontWeight.Bold
        )
    }
    val notNowLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Nyní ne",
            color = Color(0xFF64748B)
        )
    }
}
