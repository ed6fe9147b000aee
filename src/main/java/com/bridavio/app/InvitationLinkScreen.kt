/*
 * Compose screen where a user pastes an invitation link, previews the workspace it names, and then
 * joins or opens it. A controller is remembered per origin and user. The screen reads its busy
 * flag, message and current page, and forwards every click to it, while the typed link stays in
 * local state. Leaving the screen clears the input, closes the controller and then calls onBack.
 * The controller is closed again whenever it is replaced or the screen leaves composition.
 */
package com.bridavio.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.KeystoreSessionStore
import com.bridavio.app.data.MAX_FAMILY_INVITATION_INPUT_LENGTH

/**
 * Renders one of three pages chosen by controller.page. onJoined is a suspend callback that the
 * controller calls with a String when a join or open succeeds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvitationLinkScreen(
    origin: String,
    userId: String,
    onBack: () -> Unit,
    onSessionChanged: () -> Unit,
    onJoined: suspend (String) -> Unit
) {
    // The application context is passed to the keystore store, so the remembered controller and
    // its api hold no reference to the activity.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // The controller lambda reads this state at call time, so it always invokes the latest
    // onSessionChanged even though the controller is built only once per key.
    val currentOnSessionChanged = rememberUpdatedState(onSessionChanged)
    // A change of origin or userId builds a fresh BoxApi and controller; the DisposableEffect
    // below then closes the old one.
    val controller = remember(origin, userId) {
        InvitationLinkController(
            api = BoxApi(origin, KeystoreSessionStore(context)),
            userId = userId,
            scope = scope,
            onSessionChanged = { currentOnSessionChanged.value() }
        )
    }
    val currentOnJoined = rememberUpdatedState(onJoined)
    // Keyed on the controller, so switching user or origin starts with an empty field.
    val input = remember(controller) { mutableStateOf("") }
    // Shared by the system back gesture and the app bar icon, so both paths clear the text and
    // close the controller before navigating away.
    val leave = {
        input.value = ""
        controller.close()
        onBack()
    }
    // The field is cleared only when controller.preview returns true; on false the typed link
    // stays for editing.
    val preview = {
        if (controller.preview(input.value)) input.value = ""
    }
    // Closes the controller when it is replaced by a new key or when the screen is removed.
    DisposableEffect(controller) { onDispose(controller::close) }
    BackHandler(onBack = leave)
    Scaffold(
        topBar = {
            TopAppBar(title = invitationLinkTitle, navigationIcon = {
                IconButton(onClick = leave) { invitationLinkBackIcon() }
            })
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier.widthIn(max = 560.dp).fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // While busy, the bar is shown and every button and the text field are disabled.
                if (controller.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // message holds a string resource id. The polite live region makes screen readers
                // announce it when it changes.
                controller.message?.let {
                    Text(
                        stringResource(it),
                        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium
                    )
                }
                when (val page = controller.page) {
                    InvitationPage.Link -> {
                        Text(
                            stringResource(R.string.invitation_link_instructions),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // An edit that would exceed MAX_FAMILY_INVITATION_INPUT_LENGTH is rejected
                        // whole, so an overlong paste leaves the previous text unchanged rather
                        // than truncating it.
                        OutlinedTextField(
                            value = input.value,
                            onValueChange = { if (it.length <= MAX_FAMILY_INVITATION_INPUT_LENGTH) input.value = it },
                            modifier = Modifier.fillMaxWidth(), enabled = !controller.busy,
                            label = invitationLinkFieldLabel, singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Uri,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(onDone = {
                                if (input.value.isNotBlank()) preview()
                            })
                        )
                        Button(
                            preview, Modifier.fillMaxWidth(),
                            enabled = input.value.isNotBlank() && !controller.busy
                        ) { invitationLinkPreviewText() }
                        // Offered only when the controller allows a retry and the field is empty,
                        // which is the state left after a preview call returned true and cleared
                        // it.
                        if (controller.canRetryPreview && input.value.isBlank()) {
                            TextButton(
                                controller::retryPreview, Modifier.fillMaxWidth(),
                                enabled = !controller.busy
                            ) { invitationLinkRetryPreviewText() }
                        }
                    }

                    is InvitationPage.Preview -> {
                        val invitation = page.invitation
                        // A non-null memberWorkspaceId switches the card note to already-member
                        // and the button label from join to open.
                        val alreadyMember = invitation.memberWorkspaceId != null
                        // A blank inviter name is treated as missing, so the card omits the
                        // inviter line instead of showing an empty name.
                        val inviter = invitation.inviterDisplayName?.takeIf(String::isNotBlank)
                        InvitationWorkspaceCard(
                            invitation.workspaceName,
                            inviter?.let { stringResource(R.string.invitation_link_inviter, it) },
                            stringResource(if (alreadyMember) R.string.invitation_link_already_member else R.string.invitation_link_confirm_membership)
                        )
                        Button(
                            { controller.join { currentOnJoined.value(it) } }, Modifier.fillMaxWidth(),
                            enabled = !controller.busy
                        ) {
                            Text(stringResource(if (alreadyMember) R.string.invitation_link_open else R.string.invitation_link_join))
                        }
                        // Hands control back to the controller to drop the previewed link.
                        TextButton(
                            controller::clearLink, Modifier.fillMaxWidth(), enabled = !controller.busy
                        ) { invitationLinkChangeText() }
                    }

                    is InvitationPage.Joined -> {
                        // This page shows no inviter line; it reports confirmed membership and
                        // offers only a retry of opening the workspace.
                        InvitationWorkspaceCard(
                            page.workspace.name, null,
                            stringResource(R.string.invitation_link_membership_confirmed)
                        )
                        Button(
                            { controller.retryOpen { currentOnJoined.value(it) } }, Modifier.fillMaxWidth(),
                            enabled = !controller.busy
                        ) { invitationLinkRetryOpenText() }
                    }
                }
            }
        }
    }
}

@Composable
private fun InvitationWorkspaceCard(title: String, inviter: String?, note: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                title, Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium
            )
            if (inviter != null) Text(inviter, style = MaterialTheme.typography.bodyMedium)
            Text(
                note, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
