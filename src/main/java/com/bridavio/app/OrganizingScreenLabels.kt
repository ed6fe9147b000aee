/*
 * Holds reusable composable lambdas, each drawing one Material3 Text whose wording is looked up
 * from app string resources during composition, so it follows the device locale. Most take a
 * RowScope receiver, the type Material3 buttons use for their content slot; a few take no receiver
 * and fit slots typed as plain composable functions.
 */
package com.bridavio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The RowScope receiver goes unused in the body; it only makes the lambda's type match row-based
 * slots.
 */
internal val `reloadLocations`: @Composable RowScope.() -> Unit = {
Text(text = stringResource(id = R.string.organizing_reload_locations))
}

/**
 * Having no receiver, this fits slots typed as a plain composable function rather than row slots.
 */
internal val `organizePrompt`: @Composable () -> Unit = {
Text(text = stringResource(id = R.string.organize_prompt))
}

internal val `takePhoto`: @Composable RowScope.() -> Unit = {
Text(text = stringResource(id = R.string.take_photo))
}

internal val `recordVideo`: @Composable RowScope.() -> Unit = {
Text(text = stringResource(id = R.string.organizing_record_video))
}

internal val `attach`: @Composable RowScope.() -> Unit = {
Text(text = stringResource(id = R.string.organizing_attach))
}

internal val `removeMedia`: @Composable RowScope.() -> Unit = {
Text(text = stringResource(id = R.string.organizing_remove_media))
}

internal val `start`: @Composable RowScope.() -> Unit = {
Text(text = stringResource(id = R.string.organizing_start))
}

internal val `manual`: @Composable RowScope.() -> Unit = {
Text(text = stringResource(id = R.string.organizing_manual))
}

internal val `retryPlanRead`: @Composable RowScope.() -> Unit = {
Text(text = stringResource(id = R.string.organizing_retry_plan_read))
}

internal val `selectLocation`: @Composable () -> Unit = {
Text(text = stringResource(id = R.string.organizing_select_location))
}

internal val `findLocations`: @Composable () -> Unit = {
Text(text = stringResource(id = R.string.organizing_find_locations))
}

internal val `autoLocation`: @Composable RowScope.() -> Unit = {
Text(text = stringResource(id = R.string.organizing_auto_location))
}

/**
 * Uses the shared cancel string instead of an organizing-specific one.
 */
internal val `cancel`: @Composable RowScope.() -> Unit = {
Text(text = stringResource(id = R.string.cancel))
}

internal val `retry`: @Composable RowScope.() -> Unit = {
Text(text = stringResource(id = R.string.organizing_retry))
}
