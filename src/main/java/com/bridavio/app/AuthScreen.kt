/*
 * Renders the sign-in and registration screen as one centered card, choosing between WeChat
 * sign-in, email sign-in and account creation from the caller's flags and two saved local toggles.
 * The toggles feed the derived flags wechatInitial and registering, which together pick the title,
 * subtitle, primary button label and primary action, so those four always agree. The screen does
 * no authentication itself: it only invokes the passed lambdas, shows the passed message, and
 * locks its controls while cancelWechat is non-null or checkingLoginMethods is true. A separate
 * dialog shows serverOrigin and hands off to changeServer.
 */
package com.bridavio.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Light-theme palette, used only when the system is not in dark theme; in dark theme each colour
 * is replaced by the matching Material colorScheme role below.
 */
private val AuthBackground = Color(0xFFEEF1ED)
private val AuthText = Color(0xFF202520)
private val AuthMuted = Color(0xFF667067)
private val AuthAccent = Color(0xFF2F6F4E)
private val AuthError = Color(0xFFA63D3D)

/**
 * The opt-in is required by FlowRow, which is still marked experimental in the layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SignInScreen(
    serverOrigin: String,
    message: String?,
    signIn: () -> Unit,
    createAccount: () -> Unit,
    changeServer: () -> Unit,
    signInWithWechat: (() -> Unit)? = null,
    cancelWechat: (() -> Unit)? = null,
    preferWechat: Boolean = false,
    checkingLoginMethods: Boolean = false
) {
    // Keying rememberSaveable on serverOrigin discards the saved value when the server changes, so
    // a new server starts back in sign-in mode; otherwise the value survives rotation and process
    // recreation.
    var creatingAccount by rememberSaveable(serverOrigin) { mutableStateOf(false) }
    var emailLoginManually: Boolean by rememberSaveable(serverOrigin) { mutableStateOf(false) }
    // Not keyed, so an open server dialog stays open across configuration changes.
    var showServer by rememberSaveable { mutableStateOf(false) }
    // Example: preferWechat = true and no manual switch gives true, so WeChat is the primary path;
    // after the user taps the bottom toggle, emailLoginManually is true and this becomes false,
    // falling back to email sign-in.
    val wechatInitial = preferWechat && !emailLoginManually
    // Registration is only offered when WeChat is not the preferred login method
    val registering = creatingAccount && !preferWechat
    // Can be null because signInWithWechat is nullable; in that case the primary button is
    // disabled rather than hidden. wechatInitial and registering cannot both be true, since both
    // depend on preferWechat in opposite ways.
    val primaryAction = when {
        wechatInitial -> signInWithWechat
        registering -> createAccount
        else -> signIn
    }

    // Each colour below is chosen once per composition from the system theme and passed
    // explicitly, so the card ignores any surrounding theme colours in light mode.
    val isDark = isSystemInDarkTheme()
    val authBg = if (isDark) MaterialTheme.colorScheme.surface else AuthBackground
    val authSurface = if (isDark) MaterialTheme.colorScheme.surfaceContainer else Color.White
    val authText = if (isDark) MaterialTheme.colorScheme.onSurface else AuthText
    val authMuted = if (isDark) MaterialTheme.colorScheme.onSurfaceVariant else AuthMuted
    val authAccent = if (isDark) MaterialTheme.colorScheme.primary else AuthAccent
    val authError = if (isDark) MaterialTheme.colorScheme.error else AuthError

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = authBg,
        contentColor = authText
    ) {
        // Supplies maxWidth and maxHeight measured inside the safe drawing insets, so the layout
        // never sits under system bars or cutouts.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
        ) {
            // Example: a phone in portrait around 400dp wide is compact (flat card, 24dp padding,
            // 24sp title); an 800dp tablet gets a shadow, border, 30dp padding and 28sp title.
            val wide = maxWidth > 760.dp

            // heightIn(min = maxHeight) makes the column at least one viewport tall, so
            // Arrangement.Center can vertically centre the card when it fits, while verticalScroll
            // lets it grow and scroll when it does not, for example with large font scaling.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // widthIn comes before fillMaxWidth, so the card fills the width only up to 420dp
                // and stays centred on wider screens.
                Surface(
                    modifier = Modifier
                        .widthIn(max = 420.dp)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = authSurface,
                    contentColor = authText,
                    shadowElevation = if (wide) 6.dp else 0.dp,
                    border = if (wide) BorderStroke(1.dp, if (isDark) MaterialTheme.colorScheme.outlineVariant else Color(0xFFD8DDD8)) else null
                ) {
                    Column(
                        modifier = Modifier.padding(if (wide) 30.dp else 24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Decorative, so it has no content description; the app name beside it
                            // is the readable label.
                            Image(
                                painter = painterResource(R.drawable.ic_launcher),
                                contentDescription = null,
                                modifier = Modifier.size(34.dp)
                            )
                            Text(
                                text = "Box AI",
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        Spacer(Modifier.height(30.dp))
                        // The WeChat-preferred case uses the login title, because registering is
                        // never true then.
                        Text(
                            text = stringResource(
                                if (registering) R.string.auth_register_title else R.string.auth_login_title
                            ),
                            fontSize = if (wide) 28.sp else 24.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = if (wide) 34.sp else 30.sp
                        )
                        Spacer(Modifier.height(5.dp))
                        // Priority is WeChat, then registration, then plain login, matching the
                        // order used for primaryAction and the button label.
                        Text(
                            text = stringResource(
                                when {
                                    wechatInitial -> R.string.auth_wechat_subtitle
                                    registering -> R.string.auth_register_subtitle
                                    else -> R.string.auth_login_subtitle
                                }
                            ),
                            color = authMuted,
                            fontSize = 14.sp,
                            lineHeight = 21.sp
                        )

                        Spacer(Modifier.height(24.dp))

                        // An assertive live region makes accessibility services announce the
                        // message as soon as it appears or changes, interrupting other speech.
                        if (message != null) {
                            Text(
                                text = message,
                                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
                                color = authError,
                                fontSize = 14.sp
                            )
                            Spacer(Modifier.height(16.dp))
                        }
                        // While shown, the primary button and the WeChat/email toggle are also
                        // disabled, so no action can start before the available login methods are
                        // known.
                        if (checkingLoginMethods) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }

                        // Three conditions gate the button: no WeChat attempt pending, no method
                        // check running, and an action present. Example: while WeChat sign-in is
                        // pending, cancelWechat is non-null, so a second attempt cannot start. The
                        // safe call in onClick covers the null action even though the button is
                        // disabled then.
                        Button(
                            onClick = { primaryAction?.invoke() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            enabled = cancelWechat == null && !checkingLoginMethods && primaryAction != null,
                            shape = RoundedCornerShape(6.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = authAccent,
                                contentColor = if (isDark) MaterialTheme.colorScheme.onPrimary else Color.White
                            ),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)
                        ) {
                            // Decorative icon; the label text supplies the accessible name.
                            Icon(painterResource(R.drawable.ic_sign_in), null, Modifier.size(17.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = stringResource(
                                    when {
                                        wechatInitial -> R.string.sign_in_with_wechat
                                        registering -> R.string.auth_continue_registration
                                        else -> R.string.auth_continue_login
                                    }
                                ),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }

                        // At most one of three extras appears: a cancel button while a WeChat
                        // attempt is pending, a notice when WeChat is preferred but unavailable
                        // once checking has finished, or a secondary WeChat button when email is
                        // the primary path. With preferWechat true and manual email login on, no
                        // branch matches and nothing is shown.
                        if (cancelWechat != null) {
                            TextButton(
                                onClick = cancelWechat,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(stringResource(R.string.cancel_wechat_sign_in))
                            }
                        } else if (wechatInitial && signInWithWechat == null && !checkingLoginMethods) {
                            // Shown instead of hiding the disabled primary button, so the user
                            // learns why it cannot be used.
                            Text(
                                text = stringResource(R.string.wechat_unavailable),
                                color = authMuted,
                                fontSize = 13.sp
                            )
                        } else if (!preferWechat && !registering && signInWithWechat != null) {
                            // Offered only on the plain email sign-in path, never during
                            // registration.
                            OutlinedButton(
                                onClick = signInWithWechat,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(stringResource(R.string.sign_in_with_wechat))
                            }
                        }

                        Spacer(Modifier.height(20.dp))
                        // When WeChat is preferred, the bottom control switches between WeChat and
                        // email sign-in and the registration link is hidden; it is locked under
                        // the same conditions as the primary button.
                        if (preferWechat) {
                            TextButton(
                                onClick = { emailLoginManually = !emailLoginManually },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = cancelWechat == null && !checkingLoginMethods
                            ) {
                                Text(
                                    stringResource(
                                        if (emailLoginManually) R.string.auth_back_to_wechat
                                        else R.string.auth_existing_account
                                    )
                                )
                            }
                        } else {
                            // FlowRow lets the prompt and link wrap onto two lines on narrow
                            // widths or large fonts instead of clipping.
                            FlowRow(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                itemVerticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = stringResource(
                                        if (creatingAccount) R.string.auth_have_account else R.string.auth_no_account
                                    ),
                                    color = authMuted,
                                    fontSize = 13.sp
                                )
                                // This branch renders only when preferWechat is false, so flipping
                                // creatingAccount directly flips registering. If preferWechat
                                // later becomes true, the saved value is kept but ignored by
                                // registering.
                                TextButton(
                                    onClick = { creatingAccount = !creatingAccount },
                                    colors = ButtonDefaults.textButtonColors(contentColor = authAccent),
                                    contentPadding = PaddingValues(horizontal = 4.dp)
                                ) {
                                    Text(
                                        text = stringResource(
                                            if (creatingAccount) R.string.sign_in else R.string.create_account
                                        ),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                        }
                    }
                }

                // Placed outside the card, beneath it, so server selection stays reachable in
                // every login mode.
                TextButton(
                    onClick = { showServer = true },
                    colors = ButtonDefaults.textButtonColors(contentColor = authMuted)
                ) {
                    Icon(Icons.Default.Menu, null, Modifier.size(14.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.server), fontSize = 11.sp)
                }
            }
        }
    }

    // Composed outside the Surface so it overlays the whole screen. Confirm closes the dialog
    // before calling changeServer, so it is not left open if that call changes serverOrigin or
    // navigates away; dismissing only closes it.
    if (showServer) {
        AlertDialog(
            onDismissRequest = { showServer = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showServer = false
                        changeServer()
                    }
                ) {
                Text(stringResource(R.string.change_server))
            }
            },
            dismissButton = {
                TextButton(onClick = { showServer = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = {
                Text(stringResource(R.string.server))
            },
            text = {
                Text(serverOrigin)
            }
        )
    }
}
