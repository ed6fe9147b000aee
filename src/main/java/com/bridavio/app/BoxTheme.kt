package com.bridavio.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app's Material 3 theme: light or dark after the system setting, with the sign-in screen's
 * green as the primary colour.
 */
@Composable
fun BoxTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) {
            darkColorScheme(primary = Color(0xFF8FD3AE), onPrimary = Color(0xFF00391F))
        } else {
            lightColorScheme(primary = Color(0xFF2F6F4E), onPrimary = Color.White)
        },
        content = content,
    )
}
