/*
 * Holds composable lambdas as top-level values, each reading its string resource when composed, so
 * text follows the current locale. Lambdas with a RowScope receiver fit row-content slots such as
 * Material3 button content; the others fit plain composable slots.
 */
package com.bridavio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Shared composable content (titles, icons, button labels) used by the invitation link screen.
@Suppress("ktlint:standard:property-naming")
internal val invitationLinkTitle: @Composable () -> Unit =
    { Text(text = stringResource(R.string.invitation_link_title)) }

/**
 * The auto-mirrored arrow flips in right-to-left layouts; its content description reads the back
 * string for screen readers.
 */
@Suppress("ktlint:standard:property-naming")
internal val invitationLinkBackIcon: @Composable () -> Unit =
    {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }

/**
 * Has no receiver, so it fits any plain composable slot.
 */
@Suppress("ktlint:standard:property-naming")
internal val invitationLinkFieldLabel: @Composable () -> Unit =
    { Text(text = stringResource(R.string.invitation_link_label)) }

/**
 * The body never uses the RowScope receiver; the receiver only lets this lambda be passed where
 * row content is expected.
 */
@Suppress("ktlint:standard:property-naming")
internal val invitationLinkPreviewText: @Composable RowScope.() -> Unit =
    { Text(text = stringResource(R.string.invitation_link_preview)) }

/**
 * Same shape as the preview text, with its own string.
 */
@Suppress("ktlint:standard:property-naming")
internal val invitationLinkRetryPreviewText: @Composable RowScope.() -> Unit =
    { Text(text = stringResource(R.string.invitation_link_retry_preview)) }

/**
 * Also a RowScope lambda, so it fits the same slots.
 */
@Suppress("ktlint:standard:property-naming")
internal val invitationLinkChangeText: @Composable RowScope.() -> Unit =
    { Text(text = stringResource(R.string.invitation_link_change)) }

/**
 * Same shape again, with the retry-open string.
 */
@Suppress("ktlint:standard:property-naming")
internal val invitationLinkRetryOpenText: @Composable RowScope.() -> Unit =
    { Text(text = stringResource(R.string.invitation_link_retry_open)) }
