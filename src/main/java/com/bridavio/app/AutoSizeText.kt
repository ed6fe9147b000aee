package com.bridavio.app

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow

/**
 * A label that shrinks its font step by step (down to 10sp) until it fits in maxLines; what
 * still does not fit is ellipsized.
 */
@Composable
fun AutoSizeText(text: String, maxLines: Int = 2) {
    val style = LocalTextStyle.current
    val fontSize = remember(text, style) { mutableStateOf(style.fontSize) }
    Text(
        text,
        fontSize = fontSize.value,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { layout ->
            if (layout.hasVisualOverflow && fontSize.value.isSp && fontSize.value.value > 10f) {
                fontSize.value = fontSize.value * 0.9f
            }
        },
    )
}
