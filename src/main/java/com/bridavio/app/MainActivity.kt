/*
 * Builds the activity's whole Compose UI, which shows one of three screens: account-method
 * management, workspace-invitation sharing, or the main app. The signed-in user comes from
 * AppViewModel state, and it gates both side screens together with the account origin. Sign-in,
 * sign-out and WeChat actions go through NativeAuthManager, which reports results back through
 * AppViewModel callbacks. A LaunchedEffect opens AccountMethodsViewModel only while its screen is
 * wanted and a user and origin exist, and closes it otherwise.
 */
package com.bridavio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

class MainActivity : ComponentActivity() {
    /**
     * All three view models come from viewModels(), so they are scoped to this activity and
     * outlive configuration changes.
     */
    private val viewModel: AppViewModel by viewModels()
    private val auth: NativeAuthManager by viewModels()
    private val accountMethods: AccountMethodsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            BoxTheme {
                val state by viewModel.state.collectAsStateWithLifecycle()
                val wechatSigningIn by auth.wechatInProgress.collectAsStateWithLifecycle()
                val wechatConsentRequired by auth.wechatConsentRequired.collectAsStateWithLifecycle()
                val methods by accountMethods.state.collectAsStateWithLifecycle()
                // Only Ready, WorkspaceChoice and WorkspaceUnavailable carry a user. Any other
                // state gives null, which rules out both side screens and turns their entry
                // callbacks into null.
                val user = when (val current = state) {
                    is AppState.Ready -> current.user
                    is AppState.WorkspaceChoice -> current.user
                    is AppState.WorkspaceUnavailable -> current.user
                    else -> null
                }
                val accountMethodsOrigin = viewModel.accountOrigin()
                // Both flags are keyed on the user id and origin. A change to either, such as
                // another account signing in, recreates them as false, so a side screen never
                // reopens for a different account.
                var managingAccountMethods by rememberSaveable(user?.id, accountMethodsOrigin) { mutableStateOf(false) }
                var sharingWorkspaceInvitation by rememberSaveable(user?.id, accountMethodsOrigin) { mutableStateOf(false) }
                // While a side screen replaces the "main" subtree, this holder keeps that
                // subtree's saveable state, so returning restores it instead of starting fresh.
                val holder = rememberSaveableStateHolder()
                // The effect reruns on any key change. Signing out or losing the origin while the
                // screen is open therefore calls close().
                LaunchedEffect(managingAccountMethods, user?.id, accountMethodsOrigin) {
                    if (managingAccountMethods && user != null && accountMethodsOrigin != null) {
                        accountMethods.open(accountMethodsOrigin, user)
                    } else {
                        accountMethods.close()
                    }
                }
                when {
                    managingAccountMethods && user != null -> {
                        fun dismissAccountMethods() {
                            // When dismiss() returns false, the screen stays open and nothing is
                            // refreshed.
                            if (!accountMethods.dismiss()) return
                            managingAccountMethods = false
                            // WorkspaceUnavailable reloads the whole session; every other state
                            // reloads only the account profile.
                            if (state is AppState.WorkspaceUnavailable) viewModel.refreshSession() else viewModel.refreshAccountProfile()
                        }
                        // System back uses the same function as the screen's back action, so both
                        // follow the same dismiss rule.
                        BackHandler(onBack = ::dismissAccountMethods)
                        AccountMethodsScreen(
                            state = methods,
                            onBack = ::dismissAccountMethods,
                            onRetry = accountMethods::refresh,
                            onBind = { method -> accountMethods.bind(this, method) },
                            onUnbindWechat = { accountMethods.unbindWechat(this) },
                            onVerify = accountMethods::answer,
                            onVerifyMethods = { accountMethods.verifyMethods(this) },
                        )
                    }
                    sharingWorkspaceInvitation && user != null && accountMethodsOrigin != null ->
                        InvitationLinkScreen(
                            origin = accountMethodsOrigin,
                            userId = user.id,
                            onBack = { sharingWorkspaceInvitation = false },
                            onSessionChanged = {
                                sharingWorkspaceInvitation = false
                                if (viewModel.accountOrigin() == accountMethodsOrigin) viewModel.refreshSession()
                            },
                            onJoined = { workspace ->
                                viewModel.openInvitedWorkspace(workspace, user.id, accountMethodsOrigin)
                                sharingWorkspaceInvitation = false
                            },
                        )
                    else -> {
                        holder.SaveableStateProvider("main") {
                            val signedOut = state as? AppState.SignedOut
                            val signedOutOrigin = signedOut?.serverOrigin
                            // The producer restarts whenever the signed-out origin changes. It
                            // resets to null first, so the previous origin's methods are not shown
                            // while the new lookup runs. A signed-in state has no origin and
                            // leaves the value null.
                            val signInMethods by produceState<SignInMethods?>(null, signedOutOrigin) {
                                value = null
                                value = signedOutOrigin?.let { auth.signInMethods(it) }
                            }
                            // Nullable callbacks are passed as null to withhold an action. WeChat
                            // sign-in is withheld unless the loaded methods report
                            // wechatAvailable, cancel unless a WeChat sign-in is in progress, and
                            // both side-screen entries unless a user and origin exist. While a
                            // signed-out origin's methods are still loading, showWechatOnly is
                            // true.
                            BridaVioApp(
                                state = state,
                                viewModel = viewModel,
                                onAuthenticate = { auth.signIn(this, viewModel::authenticationCompleted, viewModel::authenticationFailed) },
                                onRegister = { auth.signIn(this, viewModel::authenticationCompleted, viewModel::authenticationFailed) },
                                onRetrySignIn = { auth.restartSignIn(this, viewModel::signedOut, viewModel::authenticationCompleted, viewModel::authenticationFailed) },
                                onRetryRegistration = { auth.completeRegistration(viewModel::authenticationCompleted, viewModel::authenticationFailed) },
                                onSignOut = { auth.signOut(this, viewModel::signedOut) },
                                onConfigureServer = viewModel::configureServer,
                                onChangeServer = { auth.signOut(this, viewModel::changeServer) },
                                onWechatSignIn = signInMethods.takeIf { it?.wechatAvailable == true }?.let {
                                    {
                                        // The first configured locale is passed as a language tag,
                                        // for example "zh-CN".
                                        val tag = resources.configuration.locales[0].toLanguageTag()
                                        auth.signInWithWechat(tag, viewModel::authenticationCompleted, viewModel::authenticationFailed)
                                    }
                                },
                                onCancelWechatSignIn = if (wechatSigningIn) auth::cancelWechatSignIn else null,
                                onManageAccountMethods = if (user != null && accountMethodsOrigin != null) {
                                    { managingAccountMethods = true }
                                } else null,
                                wechatPreferred = signInMethods?.preferWechat == true,
                                showWechatOnly = signedOutOrigin != null && signInMethods == null,
                                onManageWorkspaceInvitation = if (user != null && accountMethodsOrigin != null) {
                                    { sharingWorkspaceInvitation = true }
                                } else null,
                            )
                            // The dialog is shown while the auth manager waits for consent.
                            // Confirm answers true; both the cancel button and dismissing the
                            // dialog answer false.
                            if (wechatConsentRequired) {
                                AlertDialog(
                                    onDismissRequest = { auth.answerWechatConsent(false) },
                                    confirmButton = { TextButton(onClick = { auth.answerWechatConsent(true) }) { Text("授权并继续") } },
                                    dismissButton = { TextButton(onClick = { auth.answerWechatConsent(false) }) { Text("取消") } },
                                    title = { Text("微信授权") },
                                    text = { Text("需要跳转到微信完成授权登录，是否继续？") },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
