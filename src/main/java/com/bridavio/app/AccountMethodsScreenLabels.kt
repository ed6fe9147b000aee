package com.bridavio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bridavio.app.R

/**
 * Each val is built once when the object initialises, so every caller gets the same lambda
 * instance and Compose can skip the slot on recomposition. stringResource runs inside the
 * lambda, so text follows the current locale.
 */
object AccountMethodsScreenLabels {
    /**
     * The AutoMirrored arrow flips in right-to-left layouts. Screen readers announce the
     * contentDescription.
     */
    internal val backIcon: (@Composable () -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = androidx.compose.ui.res.stringResource(id = R.string.back),
        )
    }

    internal val refreshIcon: (@Composable () -> Unit) = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = androidx.compose.ui.res.stringResource(id = R.string.refresh),
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these lambdas
     * can be passed there directly.
     */
    internal val unlinkWechatText: (@Composable RowScope.() -> Unit) = {
        Text(androidx.compose.ui.res.stringResource(id = R.string.account_methods_unlink_wechat))
    }
    internal val linkWechatText: (@Composable RowScope.() -> Unit) = {
        Text(androidx.compose.ui.res.stringResource(id = R.string.account_methods_link_wechat))
    }

    internal val verifyMethodsText: (@Composable RowScope.() -> Unit) = {
        Text(androidx.compose.ui.res.stringResource(id = R.string.account_methods_verify_methods))
    }
    internal val openBrowserText: (@Composable RowScope.() -> Unit) = {
        Text(androidx.compose.ui.res.stringResource(id = R.string.account_methods_open_browser))
    }

    internal val accountMethodsTitle: (@Composable () -> Unit) = {
        Text(androidx.compose.ui.res.stringResource(id = R.string.account_methods_title))
    }
    internal val chooseMethodText: (@Composable () -> Unit) = {
        Text(androidx.compose.ui.res.stringResource(id = R.string.account_methods_choose_method))
    }
    internal val cancelText: (@Composable RowScope.() -> Unit) = { Text(androidx.compose.ui.res.stringResource(id = R.string.cancel)) }
    internal val cancelText2: (@Composable RowScope.() -> Unit) = { Text(androidx.compose.ui.res.stringResource(id = R.string.cancel)) }
    internal val cancelText3: (@Composable RowScope.() -> Unit) = { Text(androidx.compose.ui.res.stringResource(id = R.string.cancel)) }
}
