/*
 * Holds reusable composable lambdas that render localized text labels and Material icons. Each one
 * sits in a read-only property of a single internal object, so callers can pass a ready-made slot
 * instead of writing an inline lambda. The object keeps no mutable state. Every lambda looks up
 * its string resource and theme values only when it is composed, so the text shown follows the
 * configuration at that moment. The receiver types decide where each lambda fits: RowScope ones go
 * in row-based content slots, LazyItemScope ones are lazy-list items, and plain ones fill label,
 * title, placeholder or icon slots.
 */
package com.bridavio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Stateless composable labels and icons shared by the app's screens (BridaVioApp.kt, NewInventoryDialog.kt, WorkspaceItemContent.kt).
internal object AppLabels {
    /**
     * The lambda is assigned once to a val, so every call site gets the same instance on each
     * recomposition. Its RowScope receiver means it can only be invoked inside a row scope, such
     * as a button's content slot.
     */
    internal val wechatConsentContinueText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.wechat_consent_continue))
        }

    internal val cancelWechatSignInText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.cancel_wechat_sign_in))
        }

    /**
     * This is a plain lambda with no receiver, so it can fill any slot typed as a scope-free
     * composable, which a RowScope lambda could not.
     */
    internal val wechatConsentTitle: @Composable () -> Unit =
        {
            Text(stringResource(R.string.wechat_consent_title))
        }

    internal val wechatConsentMessage: @Composable () -> Unit =
        {
            Text(stringResource(R.string.wechat_consent_message))
        }

    /**
     * Shares R.string.refresh with the description of refreshIcon, so changing that resource
     * changes both the visible text and what the icon announces.
     */
    internal val unavailableRefreshText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.refresh))
        }

    internal val unavailableAccountMethodsText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.account_methods_title))
        }

    internal val unavailableInvitationLinkText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.invitation_link_title))
        }

    /**
     * One of three separate properties showing the sign_out string, with choiceSignOutText and
     * settingsSignOutText. They are distinct lambda instances, so restyling one leaves the other
     * two unchanged.
     */
    internal val unavailableSignOutText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.sign_out))
        }

    internal val createAccountText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.create_account))
        }

    internal val signInOtherAccountText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.sign_in_other_account))
        }

    /**
     * Pairs with serverAddressPlaceholder. Neither caches a string: both resolve their resource at
     * composition, so a locale change shows up on the next recomposition.
     */
    internal val serverAddressLabel: @Composable () -> Unit =
        {
            Text(stringResource(R.string.https_server))
        }

    internal val serverAddressPlaceholder: @Composable () -> Unit =
        {
            Text(stringResource(R.string.server_placeholder))
        }

    internal val connectText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.connect))
        }

    internal val choiceSignOutText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.sign_out))
        }

    internal val choiceAccountMethodsText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.account_methods_title))
        }

    internal val choiceInvitationLinkText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.invitation_link_title))
        }

    internal val firstHomeNameLabel: @Composable () -> Unit =
        {
            Text(stringResource(R.string.first_home_name))
        }

    internal val acceptInvitationText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.workspace_accept_invite))
        }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     * locationIcon draws the same Home image as a separate instance.
     */
    internal val invitationIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Home,
                contentDescription = null,
            )
        }

    internal val openWorkspaceText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.open))
        }

    internal val scanLabelText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.scan))
        }

    /**
     * Unlike the decorative icons, this one has a description from search_inventory, so screen
     * readers announce it. The text is resolved each time the icon composes.
     */
    internal val searchIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = stringResource(R.string.search_inventory),
            )
        }

    internal val refreshIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = stringResource(R.string.refresh),
            )
        }

    internal val openResolvedLabelText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.organizing_open_item))
        }

    /**
     * Cancel text appears in four properties: this one, editCancelText, moveCancelText and
     * newInventoryCancelText. All read R.string.cancel but stay separate lambdas, so each can
     * change on its own.
     */
    internal val resolvedLabelCancelText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.cancel))
        }

    internal val archivedChipLabel: @Composable () -> Unit =
        {
            Text(stringResource(R.string.archived))
        }

    internal val locationIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Home,
                contentDescription = null,
            )
        }

    /**
     * Decorative like invitationIcon. A null description gives assistive technology nothing to
     * read, so any meaning has to come from the control around it.
     */
    internal val moreIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = null,
            )
        }

    internal val loadMoreText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.load_more))
        }

    internal val createIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = stringResource(R.string.create),
            )
        }

    /**
     * The AutoMirrored ArrowBack is drawn flipped in right-to-left layouts, so the arrow keeps
     * pointing toward the start edge. Its spoken description comes from R.string.back.
     */
    internal val backIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
            )
        }

    internal val reasonLabel: @Composable () -> Unit =
        {
            Text(stringResource(R.string.reason))
        }

    internal val updateQuantityText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.update_quantity))
        }

    internal val saveTagsText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.save_tags))
        }

    internal val undoText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.undo))
        }

    internal val acknowledgeReceiptText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.acknowledge_receipt))
        }

    internal val returnAssetText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.return_asset))
        }

    internal val editCancelText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.cancel))
        }

    internal val editNameLabel: @Composable () -> Unit =
        {
            Text(stringResource(R.string.name))
        }

    internal val editDescriptionLabel: @Composable () -> Unit =
        {
            Text(stringResource(R.string.description))
        }

    internal val editNotesLabel: @Composable () -> Unit =
        {
            Text(stringResource(R.string.notes))
        }

    internal val moveDialogTitle: @Composable () -> Unit =
        {
            Text(stringResource(R.string.choose_location))
        }

    /**
     * Shows the same top_level string as topLevelChipLabel, but it has a RowScope receiver while
     * the chip label has none, so the two cannot be swapped between slots.
     */
    internal val moveToTopLevelText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.top_level))
        }

    /**
     * The body is empty, so whichever slot receives this lambda renders no content. As a shared
     * val it is one reusable empty lambda rather than a new one at each use.
     */
    internal val noConfirmButton: @Composable () -> Unit =
        {}

    internal val moveCancelText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.cancel))
        }

    internal val newInventoryTitle: @Composable () -> Unit =
        {
            Text(stringResource(R.string.create_inventory))
        }

    internal val newInventoryNameLabel: @Composable () -> Unit =
        {
            Text(stringResource(R.string.name))
        }

    internal val locationChipLabel: @Composable () -> Unit =
        {
            Text(stringResource(R.string.location))
        }

    internal val itemChipLabel: @Composable () -> Unit =
        {
            Text(stringResource(R.string.item))
        }

    internal val topLevelChipLabel: @Composable () -> Unit =
        {
            Text(stringResource(R.string.top_level))
        }

    internal val newInventoryCancelText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.cancel))
        }

    internal val rejectPlanText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.reject_plan))
        }

    internal val organizingOperationsText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.organizing_operations))
        }

    /**
     * Its LazyItemScope receiver makes it usable only as lazy-list item content. The 16 dp padding
     * applies on all four sides, and titleLarge is read from MaterialTheme when composed, so a
     * theme change restyles it.
     */
    internal val stocktakesHeader: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                stringResource(R.string.stocktakes),
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleLarge,
            )
        }

    /**
     * Empty-state text. It has only horizontal 16 dp padding, matching the header's side inset
     * while adding no vertical space of its own. It is tinted with onSurfaceVariant so it reads as
     * secondary to normal content.
     */
    internal val noStocktakesText: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                stringResource(R.string.no_stocktakes),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    internal val stocktakeScanText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.scan))
        }

    /**
     * Same layout as stocktakesHeader, with 16 dp padding and titleLarge, so the two section
     * headers line up. Changing one without the other would misalign them.
     */
    internal val organizeHeader: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                stringResource(R.string.organize),
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleLarge,
            )
        }

    /**
     * Mirrors noStocktakesText in padding and color; only the string resource differs.
     */
    internal val noOrganizingActivityText: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                stringResource(R.string.no_organizing_activity),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    internal val markReadText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.mark_read))
        }

    internal val displayNameLabel: @Composable () -> Unit =
        {
            Text(stringResource(R.string.display_name))
        }

    internal val saveAccountText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.save_account))
        }

    /**
     * Third property for the account_methods_title button text, alongside
     * unavailableAccountMethodsText and choiceAccountMethodsText, each a separate instance.
     */
    internal val settingsAccountMethodsText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.account_methods_title))
        }

    internal val settingsInvitationLinkText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.invitation_link_title))
        }

    internal val switchWorkspaceText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.switch_workspace))
        }

    internal val changeServerText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.change_server))
        }

    /**
     * Resolves the same sign_out resource as the other two sign-out properties, so editing that
     * string updates all three places at once.
     */
    internal val settingsSignOutText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.sign_out))
        }
}
