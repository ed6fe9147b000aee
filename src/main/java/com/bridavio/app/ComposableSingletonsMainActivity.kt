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

// Stateless composable lambdas shared by the screens in MainActivity.kt.
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsMainActivity {
    /**
     * The RowScope receiver fits this to Row-scoped content slots such as a button's content. It
     * cannot be passed where a plain () -> Unit is expected. The text is resolved through
     * stringResource at composition, so it follows the current locale.
     */
    internal val `lambda$-127947769`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.wechat_consent_continue))
        }

    internal val `lambda$-1731406651`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.cancel_wechat_sign_in))
        }

    /**
     * No receiver here. This fits slots typed () -> Unit, such as titles, messages and field
     * labels.
     */
    internal val `lambda$-351732192`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.wechat_consent_title))
        }

    internal val `lambda$994022015`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.wechat_consent_message))
        }

    internal val `lambda$-1725672623`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.refresh))
        }

    internal val `lambda$-1723569490`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.account_methods_title))
        }

    internal val `lambda$-2087804251`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.invitation_link_title))
        }

    internal val `lambda$588079518`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.sign_out))
        }

    internal val `lambda$1299885794`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.create_account))
        }

    internal val `lambda$-1666508817`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.sign_in_other_account))
        }

    internal val `lambda$-110242571`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.https_server))
        }

    internal val `lambda$-1924035274`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.server_placeholder))
        }

    internal val `lambda$-382268705`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.connect))
        }

    /**
     * sign_out also appears in other lambdas in this object. Each is a distinct value, so
     * restyling one label does not change the others.
     */
    internal val `lambda$155569818`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.sign_out))
        }

    internal val `lambda$-420531173`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.account_methods_title))
        }

    internal val `lambda$-1355205294`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.invitation_link_title))
        }

    internal val `lambda$-1469282292`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.first_home_name))
        }

    internal val `lambda$-468229610`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.workspace_accept_invite))
        }

    /**
     * A null contentDescription marks this icon as decorative, so accessibility services skip it.
     * Any spoken label has to come from text around it.
     */
    internal val `lambda$85259990`: @Composable() () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Home,
                contentDescription = null,
            )
        }

    internal val `lambda$-782755385`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.open))
        }

    internal val `lambda$1728442826`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.scan))
        }

    /**
     * Unlike the Home icons, this icon carries a description because it is the only content of its
     * lambda. Without it the control would have no spoken name.
     */
    internal val `lambda$-974869626`: @Composable() () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = stringResource(R.string.search_inventory),
            )
        }

    /**
     * Shares the refresh string with the text-only refresh lambda. Renaming that resource changes
     * both the spoken and the visible label.
     */
    internal val `lambda$1179609451`: @Composable() () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = stringResource(R.string.refresh),
            )
        }

    internal val `lambda$473606856`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.organizing_open_item))
        }

    /**
     * One of several separate cancel labels. They render the same string but are not shared.
     */
    internal val `lambda$-174409910`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.cancel))
        }

    internal val `lambda$666803390`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.archived))
        }

    /**
     * Same decorative Home icon as the one above, kept as a separate value. Changing one leaves
     * the other as it is.
     */
    internal val `lambda$-668604828`: @Composable() () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Home,
                contentDescription = null,
            )
        }

    /**
     * With a null description, a screen reader announces nothing for this overflow icon itself.
     */
    internal val `lambda$-1588382781`: @Composable() () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = null,
            )
        }

    internal val `lambda$1104174076`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.load_more))
        }

    /**
     * The description is needed because the Add icon stands alone with no text beside it in this
     * lambda.
     */
    internal val `lambda$453082030`: @Composable() () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = stringResource(R.string.create),
            )
        }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so "back" keeps pointing toward the
     * leading edge.
     */
    internal val `lambda$319674488`: @Composable() () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
            )
        }

    internal val `lambda$104296418`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.reason))
        }

    internal val `lambda$-309837542`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.update_quantity))
        }

    internal val `lambda$-128104293`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.save_tags))
        }

    internal val `lambda$-253057951`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.undo))
        }

    internal val `lambda$524580015`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.acknowledge_receipt))
        }

    internal val `lambda$747922250`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.return_asset))
        }

    internal val `lambda$-562811276`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.cancel))
        }

    internal val `lambda$228572592`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.name))
        }

    internal val `lambda$-722662375`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.description))
        }

    internal val `lambda$-1532149832`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.notes))
        }

    internal val `lambda$-1720195146`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.choose_location))
        }

    internal val `lambda$653312201`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.top_level))
        }

    /**
     * Emits no UI at all. It gives a required content slot a value while showing nothing in it.
     */
    internal val `lambda$851104946`: @Composable() () -> Unit =
        {}

    internal val `lambda$-2049916047`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.cancel))
        }

    internal val `lambda$-1473859276`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.create_inventory))
        }

    internal val `lambda$349094531`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.name))
        }

    internal val `lambda$2135641999`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.location))
        }

    internal val `lambda$353048806`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.item))
        }

    internal val `lambda$644733322`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.top_level))
        }

    internal val `lambda$1281481817`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.cancel))
        }

    internal val `lambda$-1416318513`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.reject_plan))
        }

    internal val `lambda$-1145972648`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.organizing_operations))
        }

    /**
     * Section header for a lazy list. It has 16dp padding on every side and the titleLarge style.
     */
    internal val `lambda$838649343`: @Composable() LazyItemScope.() -> Unit =
        {
            Text(
                stringResource(R.string.stocktakes),
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleLarge,
            )
        }

    /**
     * The empty-state message pads only horizontally. It lines up with the header's 16dp inset
     * without adding a vertical gap below it.
     */
    internal val `lambda$729919322`: @Composable() LazyItemScope.() -> Unit =
        {
            Text(
                stringResource(R.string.no_stocktakes),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    internal val `lambda$1330624097`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.scan))
        }

    /**
     * Same header layout as the stocktakes header: 16dp on all sides and titleLarge.
     */
    internal val `lambda$-438282954`: @Composable() LazyItemScope.() -> Unit =
        {
            Text(
                stringResource(R.string.organize),
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleLarge,
            )
        }

    /**
     * Empty-state text for the organize section. It is padded horizontally only, matching the
     * stocktakes empty state.
     */
    internal val `lambda$1021395766`: @Composable() LazyItemScope.() -> Unit =
        {
            Text(
                stringResource(R.string.no_organizing_activity),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    internal val `lambda$192558466`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.mark_read))
        }

    internal val `lambda$1303645358`: @Composable() () -> Unit =
        {
            Text(stringResource(R.string.display_name))
        }

    internal val `lambda$1913086852`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.save_account))
        }

    internal val `lambda$1915189985`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.account_methods_title))
        }

    internal val `lambda$1550955224`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.invitation_link_title))
        }

    internal val `lambda$-984032539`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.switch_workspace))
        }

    internal val `lambda$1553049376`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.change_server))
        }

    internal val `lambda$1009826185`: @Composable() RowScope.() -> Unit =
        {
            Text(stringResource(R.string.sign_out))
        }
}
