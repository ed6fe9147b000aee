package com.bridavio.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.bridavio.app.data.OrganizingLocation

/**
 * One location row. Tapping it selects the location, then closes the list through openState.
 */
internal class OrganizingLocationItemContent(
    private val items: List<OrganizingLocation>,
    private val select: (OrganizingLocation) -> Unit,
    private val openState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val location = items[index]
        TextButton(
            onClick = {
                select(location)
                openState.value = false
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(location.path) }
    }
}
