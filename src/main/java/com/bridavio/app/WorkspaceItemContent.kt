/*
 * Draws one row of a lazy workspace list. The list, a choose callback and the current state are
 * fixed when the object is built, and each call picks one workspace by index. The row shows the
 * name, a short path description, a folder icon and an open button that passes that workspace to
 * the callback.
 */
package com.bridavio.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.bridavio.app.data.Workspace

// Renders one workspace row of the workspace list, followed by a divider.
class WorkspaceItemContent(
    private val items: List<Workspace>, private val choose: (Workspace) -> Unit,
    private val state: AppState.WorkspaceChoice?
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        idx: Int
    ) {
        // idx must lie within items, or this throws IndexOutOfBoundsException.
        val ws = items[idx]
        // A "folder" kind reads "App-private folder · " and any other kind reads "Root: "; both
        // show at most 40 path characters. Since state is declared as a nullable WorkspaceChoice,
        // the type check only disables the button when state is null.
        ListItem(
            headlineContent = { Text(ws.name, fontWeight = FontWeight.Bold) },
            supportingContent = {
                val description = when (ws.kind) {
                    "folder" -> "App-private folder · ${ws.path.take(40)}"
                    else -> "Root: ${ws.path.take(40)}"
                }
                Text(description)
            },
            leadingContent = {
                Icon(
                    contentDescription = null,
                    imageVector = Icons.Default.Folder
                )
            },
            trailingContent = {
                FilledTonalButton(
                    onClick = { choose(ws) },
                    enabled = state is AppState.WorkspaceChoice,
                    content = AppLabels.openWorkspaceText
                )
            }

        )
        // Every row, including the last, gets a divider.
        HorizontalDivider()
    }
}
