/*
 * Draws the app from a single AppState value. Each state variant maps to one screen. Every user
 * action goes either to an AppViewModel method or to a callback passed in, so the composables hold
 * only transient UI state: typed drafts, open-dialog flags and the chosen tab. A nullable callback
 * decides whether its entry point is shown at all. The Ready state shows a tabbed home driven by
 * fields of AppState.Ready, with dialogs for creating inventory, entering a label token and
 * opening the resolved label. Several drafts are remembered with keys such as entity id and
 * version, so fresh data from the view model resets them.
 */
package com.bridavio.app

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bridavio.app.data.InventoryEntity
import com.bridavio.app.data.ProductNotification
import com.bridavio.app.data.StockQuantity
import com.bridavio.app.AppLabels as Labels

/**
 * The whole UI below MainActivity's overlays: one screen per AppState. Account methods and the
 * invitation link are opened by MainActivity; their entry points are shown only when it passes
 * them.
 */
@Composable
fun BridaVioApp(
    state: AppState,
    viewModel: AppViewModel,
    onAuthenticate: () -> Unit,
    onRegister: () -> Unit,
    onRetrySignIn: () -> Unit,
    onRetryRegistration: () -> Unit,
    onSignOut: () -> Unit,
    onConfigureServer: (String) -> Unit,
    onChangeServer: () -> Unit,
    onWechatSignIn: (() -> Unit)?,
    onCancelWechatSignIn: (() -> Unit)?,
    onManageAccountMethods: (() -> Unit)?,
    wechatPreferred: Boolean,
    showWechatOnly: Boolean,
    onManageWorkspaceInvitation: (() -> Unit)?,
) {
    // The Surface supplies the themed background for every screen. The when below picks exactly
    // one screen for the current state.
    Surface(Modifier.fillMaxSize()) {
        when (state) {
            is AppState.WorkspaceUnavailable -> Page {
                Text(stringResource(R.string.workspace_signed_in_unavailable), style = MaterialTheme.typography.headlineSmall)
                // Here the message is required, so it is always shown. The other pages show it
                // only when present.
                ErrorText(state.message)
                // Refresh asks the view model to reload the session. The next AppState decides
                // which screen follows.
                Button(onClick = { viewModel.refreshSession() }, content = Labels.unavailableRefreshText)
                // Each optional entry point appears only when MainActivity passes its callback.
                onManageAccountMethods?.let { OutlinedButton(onClick = it, content = Labels.unavailableAccountMethodsText) }
                onManageWorkspaceInvitation?.let { OutlinedButton(onClick = it, content = Labels.unavailableInvitationLinkText) }
                TextButton(onClick = onSignOut, content = Labels.unavailableSignOutText)
            }
            is AppState.RegistrationRequired -> Page {
                Text(stringResource(R.string.complete_registration), style = MaterialTheme.typography.headlineSmall)
                // Both version values are inserted into one formatted string.
                Text(stringResource(R.string.accept_legal_versions, state.termsVersion, state.privacyVersion))
                state.message?.let { ErrorText(it) }
                Button(onClick = onRetryRegistration, content = Labels.createAccountText)
                TextButton(onClick = onRetrySignIn, content = Labels.signInOtherAccountText)
            }
            is AppState.ConfigurationRequired -> Page {
                // The address draft starts empty and survives rotation. It lives inside this
                // branch, so it is discarded once the state leaves ConfigurationRequired.
                var address by rememberSaveable { mutableStateOf("") }
                Text(stringResource(R.string.connect_box_ai), style = MaterialTheme.typography.headlineSmall)
                // The Uri keyboard type offers URL-friendly keys.
                OutlinedTextField(
                    value = address,
                    onValueChange = { address = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = Labels.serverAddressLabel,
                    placeholder = Labels.serverAddressPlaceholder,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                state.message?.let { ErrorText(it) }
                // The address is passed on exactly as typed. The button is not disabled for blank
                // input.
                Button(onClick = { onConfigureServer(address) }, content = Labels.connectText)
            }
            is AppState.WorkspaceChoice ->
                WorkspaceChoiceScreen(state, viewModel, onSignOut, onManageAccountMethods, onManageWorkspaceInvitation)
            // A centred spinner is shown while the app is starting up.
            AppState.Starting -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            is AppState.SignedOut -> SignInScreen(
                serverOrigin = state.serverOrigin,
                message = state.message,
                signIn = onAuthenticate,
                createAccount = onRegister,
                changeServer = onChangeServer,
                signInWithWechat = onWechatSignIn,
                cancelWechat = onCancelWechatSignIn,
                preferWechat = wechatPreferred,
                checkingLoginMethods = showWechatOnly,
            )
            is AppState.Ready ->
                ReadyScreen(state, viewModel, onSignOut, onChangeServer, onManageAccountMethods, onManageWorkspaceInvitation)
        }
    }
}

/**
 * The shared layout for full-screen pages. It fills the screen, keeps clear of system bars and
 * cutouts through safeDrawingPadding, scrolls, insets by 24dp and spaces children 12dp apart.
 */
@Composable
private fun Page(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    content = content,
)

/**
 * Draws text in the theme's error colour. The pages use it for state messages.
 */
@Composable
private fun ErrorText(text: String) = Text(text, color = MaterialTheme.colorScheme.error)

/**
 * Lists the account's pending invitations and its workspaces. It offers to create a first
 * workspace when there are none.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WorkspaceChoiceScreen(
    state: AppState.WorkspaceChoice,
    vm: AppViewModel,
    onSignOut: () -> Unit,
    onManageAccountMethods: (() -> Unit)?,
    onManageWorkspaceInvitation: (() -> Unit)?,
) {
    // The default name is read from resources and used only as the saveable initial value. Once a
    // draft exists, a later locale change does not replace it.
    val defaultName = stringResource(R.string.first_home_default_name)
    var homeName by rememberSaveable { mutableStateOf(defaultName) }
    // A single lazy list holds the header block, then the invitations, then the workspaces. Only
    // the header is always present.
    LazyColumn(Modifier.fillMaxSize().safeDrawingPadding(), contentPadding = PaddingValues(16.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.choose_workspace), style = MaterialTheme.typography.headlineSmall)
                // FlowRow wraps these text buttons onto a new line when the screen is too narrow
                // for all of them.
                FlowRow {
                    TextButton(onClick = onSignOut, content = Labels.choiceSignOutText)
                    onManageAccountMethods?.let { TextButton(onClick = it, content = Labels.choiceAccountMethodsText) }
                    onManageWorkspaceInvitation?.let { TextButton(onClick = it, content = Labels.choiceInvitationLinkText) }
                }
                // The busy state shows a progress bar, and it disables both create and accept.
                if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                state.message?.let { ErrorText(it) }
                // The first workspace is offered only while the account has none.
                if (state.workspaces.isEmpty()) {
                    Text(stringResource(R.string.no_workspace), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.no_workspace_hint))
                    OutlinedTextField(
                        value = homeName,
                        onValueChange = { homeName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = Labels.firstHomeNameLabel,
                        singleLine = true,
                    )
                    // The name is trimmed before sending. The enable check rejects whitespace-only
                    // text; for example, "  Home " sends "Home". A set pendingWorkspaceId switches
                    // the label to retry.
                    Button(onClick = { vm.createFirstWorkspace(homeName.trim()) }, enabled = !state.busy && homeName.isNotBlank()) {
                        Text(stringResource(if (state.pendingWorkspaceId != null) R.string.first_home_retry else R.string.first_home_create))
                    }
                }
            }
        }
        // Keying by invitation id keeps each row's identity stable when the list changes.
        items(state.invitations, key = { it.id }) { invitation ->
            ListItem(
                headlineContent = { Text(invitation.workspace.name) },
                supportingContent = { Text(stringResource(R.string.workspace_inviter, invitation.inviterName)) },
                leadingContent = Labels.invitationIcon,
                trailingContent = {
                    Button(
                        onClick = { vm.acceptWorkspaceInvitation(invitation) },
                        enabled = !state.busy,
                        content = Labels.acceptInvitationText,
                    )
                },
            )
        }
        // Called as a member: a class implementing a composable function type lacks the
        // compiled Function4.invoke, so it cannot be handed to items() as the lambda itself.
        items(state.workspaces.size) { WorkspaceItemContent(state.workspaces, vm::chooseWorkspace, state).invoke(this, it) }
    }
}

/**
 * The signed-in home. It holds a tab row over the Ready state, plus the create, label-scan and
 * resolved-label dialogs.
 */
@Composable
private fun ReadyScreen(
    state: AppState.Ready,
    vm: AppViewModel,
    onSignOut: () -> Unit,
    onChangeServer: () -> Unit,
    onManageAccountMethods: (() -> Unit)?,
    onManageWorkspaceInvitation: (() -> Unit)?,
) {
    // The chosen tab and both dialog flags are saveable, so rotation keeps the same tab and any
    // open dialog.
    var tab by rememberSaveable { mutableStateOf(HomeTab.Inventory) }
    var creating by rememberSaveable { mutableStateOf(false) }
    var scanningLabel by rememberSaveable { mutableStateOf(false) }
    // The Scan tab is there only where the workspace allows organizing.
    val tabs = HomeTab.entries.filter { it != HomeTab.Scan || state.canOrganize }
    // If the saved tab has been filtered out, the screen falls back to Inventory. For example, tab
    // Scan with canOrganize false shows Inventory. The saved tab itself is left unchanged and
    // returns if Scan comes back.
    val current = tab.takeIf { it in tabs } ?: HomeTab.Inventory
    // Selects an entity in the view model and jumps to the Inventory tab, where a non-null
    // selection shows the detail view. Search, organizing and the new-inventory dialog all use it.
    val openInventory: (String) -> Unit = { id ->
        vm.openInventoryEntity(id)
        tab = HomeTab.Inventory
    }
    Scaffold(
        topBar = {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name all the width the buttons leave. With one line and an
                // ellipsis, a long name never pushes the buttons off screen.
                Text(
                    state.workspace.name,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The scan button only opens the token dialog. Resolving happens when that dialog
                // is confirmed.
                TextButton(onClick = { scanningLabel = true }, content = Labels.scanLabelText)
                // Search is never filtered out of the tabs, so this always lands on the Search
                // tab.
                IconButton(onClick = { tab = HomeTab.Search }, content = Labels.searchIcon)
                // Refresh reloads both the inventory list and the supporting data in one tap.
                IconButton(
                    onClick = {
                        vm.refreshInventory()
                        vm.refreshSupporting()
                    },
                    content = Labels.refreshIcon,
                )
            }
        },
        floatingActionButton = {
            if (current == HomeTab.Inventory && state.selected == null) {
                // The create button appears only on the inventory list, never over an open item's
                // detail.
                FloatingActionButton(onClick = { creating = true }, content = Labels.createIcon)
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Inventory is never filtered out, and current is always one of the tabs, so the index
            // is never -1.
            ScrollableTabRow(selectedTabIndex = tabs.indexOf(current), edgePadding = 0.dp) {
                // Each tab gets a test tag built from the enum name; for example, Alerts becomes
                // "tab_Alerts".
                tabs.forEach { each ->
                    Tab(
                        selected = each == current,
                        onClick = { tab = each },
                        modifier = Modifier.testTag("tab_${each.name}"),
                        text = {
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    stringResource(
                                        when (each) {
                                            HomeTab.Inventory -> R.string.inventory
                                            HomeTab.Scan -> R.string.organize
                                            HomeTab.Search -> R.string.search
                                            HomeTab.Activity -> R.string.activity
                                            HomeTab.Alerts -> R.string.notifications
                                            HomeTab.Settings -> R.string.settings
                                        },
                                    ),
                                )
                                // The badge appears only for a positive unread count. Zero shows
                                // no badge.
                                if (each == HomeTab.Alerts && state.unreadCount > 0) {
                                    Badge { Text(state.unreadCount.toString()) }
                                }
                            }
                        },
                    )
                }
            }
            // One bar covers both list loading and running actions.
            if (state.loading || state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Tapping the message dismisses it.
            state.message?.let { message ->
                Text(
                    message,
                    Modifier.fillMaxWidth().clickable(onClick = vm::clearMessage).padding(16.dp),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Only the current tab's content is composed. State held inside the other tabs is
            // dropped when the user switches away.
            when (current) {
                // With no selection this is the list, and with a selection it is the detail view.
                // Clearing the selection returns to the list.
                HomeTab.Inventory ->
                    if (state.selected == null) InventoryList(state, vm) else ItemDetail(state, state.selected, vm)
                // The Scan tab shows the organizing screen, which can open an inventory entity
                // through openInventory.
                HomeTab.Scan -> OrganizingScreen(state, vm, openInventory)
                HomeTab.Search -> SearchTab(state, vm, openInventory)
                // The lambda switches to Scan after an activity is opened. ActivityTab enables
                // those rows only when canOrganize is true, which is exactly when the Scan tab
                // exists.
                HomeTab.Activity -> ActivityTab(state, vm) { tab = HomeTab.Scan }
                // The Alerts tab lists notifications and lets the user mark them read.
                HomeTab.Alerts -> AlertsTab(state, vm)
                HomeTab.Settings ->
                    SettingsTab(state, vm, onSignOut, onChangeServer, onManageAccountMethods, onManageWorkspaceInvitation)
            }
        }
    }
    // The create dialog closes itself through the lambda. It can open the new entity through
    // openInventory.
    if (creating) {
        NewInventoryDialog(state, vm, { creating = false }, openInventory)
    }
    // The scanning flag stays set until the dialog calls its dismiss lambda.
    if (scanningLabel) {
        // The token reaches the view model already trimmed by TokenDialog. The dialog then clears
        // the flag itself.
        TokenDialog(stringResource(R.string.qr_scan_prompt), R.string.resolve_label_token, { scanningLabel = false }) {
            vm.resolveQrToken(it)
        }
    }
    // A resolved label appears as a dialog showing its name and path. Tapping outside it and
    // pressing cancel both call dismissResolvedLabel.
    state.qrTarget?.let { target ->
        AlertDialog(
            onDismissRequest = vm::dismissResolvedLabel,
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.openResolvedLabel()
                        tab = HomeTab.Inventory
                    },
                    content = Labels.openResolvedLabelText,
                )
            },
            dismissButton = { TextButton(onClick = vm::dismissResolvedLabel, content = Labels.resolvedLabelCancelText) },
            title = { Text(target.name) },
            text = { Text(target.path) },
        )
    }
}

/**
 * Asks for a label token, typed or read from a label, and hands it on trimmed.
 */
@Composable
private fun TokenDialog(title: String, confirmLabel: Int, dismiss: () -> Unit, confirm: (String) -> Unit) {
    // The draft is remembered inside the dialog. Each caller composes the dialog only while it is
    // open, so every opening starts blank.
    var token by rememberSaveable { mutableStateOf("") }
    // On confirm, the trimmed token is handed over before dismiss is called, so the caller gets
    // the token before its flag closes the dialog. Confirm stays disabled for blank input.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    confirm(token.trim())
                    dismiss()
                },
                enabled = token.isNotBlank(),
            ) { Text(stringResource(confirmLabel)) }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = token,
                onValueChange = { token = it },
                label = { Text(stringResource(R.string.label_token)) },
                singleLine = true,
            )
        },
    )
}

/**
 * Shows the current page of inventory entities with an archived filter, an empty-state hint and a
 * load-more button.
 */
@Composable
private fun InventoryList(state: AppState.Ready, vm: AppViewModel) {
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            // The chip shows state.archived and leaves the toggle to the view model, which
            // switches between active and archived listings.
            FilterChip(state.archived, vm::toggleArchived, Labels.archivedChipLabel, Modifier.padding(horizontal = 16.dp))
        }
        // The supporting line joins the path and the displayed quantity with " · ". The quantity
        // is omitted when trackingMode is "none". For example, a null path with tracking "none"
        // gives an empty line.
        items(state.items, key = { it.id }) { entity ->
            ListItem(
                headlineContent = { Text(entity.name) },
                supportingContent = {
                    Text(
                        listOfNotNull(
                            entity.pathContext,
                            StockQuantity.display(entity.quantity).takeIf { entity.trackingMode != "none" },
                        ).joinToString(" · "),
                    )
                },
                leadingContent = if (entity.kind == "location") Labels.locationIcon else null,
                trailingContent = Labels.moreIcon,
                modifier = Modifier.clickable { vm.selectItem(entity) },
            )
        }
        // The empty text waits until loading finishes, so it does not flash during a load. Its
        // wording depends on the archived filter.
        if (state.items.isEmpty() && !state.loading) {
            item {
                Text(
                    stringResource(if (state.archived) R.string.no_archived_inventory else R.string.create_inventory_hint),
                    Modifier.padding(16.dp),
                )
            }
        }
        // A non-null cursor means more pages exist. Tapping appends the next page, and the button
        // is disabled while a load runs.
        if (state.nextCursor != null) {
            item {
                TextButton(
                    onClick = { vm.refreshInventory(append = true) },
                    enabled = !state.loading,
                    content = Labels.loadMoreText,
                )
            }
        }
    }
}

/**
 * Shows one selected entity with edit, move, archive, quantity, tags, history, photos and custody
 * controls, plus the edit and move dialogs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ItemDetail(state: AppState.Ready, selected: InventoryEntity, vm: AppViewModel) {
    // The edit and move flags are saveable, so an open dialog survives rotation.
    var editing by rememberSaveable { mutableStateOf(false) }
    var moving by rememberSaveable { mutableStateOf(false) }
    // The unit is null when the entity has no item details. The quantity label and checks then run
    // without a unit.
    val unit = selected.itemDetails?.unit
    // The draft is keyed on id and version. A new version from the server resets it to the new
    // displayed quantity, while typed text survives rotation within the same version.
    var quantity by rememberSaveable(selected.id, selected.version) { mutableStateOf(StockQuantity.display(selected.quantity)) }
    // The reason clears under the same id and version keys as the quantity.
    var reason by rememberSaveable(selected.id, selected.version) { mutableStateOf("") }
    // The draft is keyed on entityTags. Reloaded tags replace any unsaved chip selection.
    var tagIds by rememberSaveable(selected.id, state.entityTags) { mutableStateOf(state.entityTags?.tagIds.orEmpty()) }
    // System back clears the selection, which returns the Inventory tab to the list.
    BackHandler { vm.selectItem(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The back icon also clears the selection. The title beside it is a button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.selectItem(null) }, content = Labels.backIcon)
            // The name opens the edit dialog.
            TextButton(onClick = { editing = true }, enabled = !state.busy) {
                Text(selected.name, style = MaterialTheme.typography.titleLarge)
            }
        }
        // Path, description and notes appear only when present or non-blank.
        selected.pathContext?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        if (selected.description.isNotBlank()) Text(selected.description)
        if (selected.notes.isNotBlank()) Text(selected.notes)
        // Move opens the location picker dialog. Archive calls the view model directly.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { moving = true }, enabled = !state.busy) { Text(stringResource(R.string.move)) }
            // The same view-model call is used whether the entity is archived or not. Only the
            // label flips between archive and restore.
            OutlinedButton(onClick = { vm.archiveSelected() }, enabled = !state.busy) {
                Text(stringResource(if (selected.archived) R.string.restore else R.string.archive))
            }
        }
        // The quantity editor appears only for items whose tracking mode is something other than
        // "none".
        if (selected.kind == "item" && selected.trackingMode != "none") {
            // Validity is checked on the trimmed text against the unit. The error message below
            // picks measurement wording or count wording from StockQuantity.measured(unit).
            val valid = StockQuantity.valid(quantity.trim(), unit)
            OutlinedTextField(
                value = quantity,
                onValueChange = { quantity = it },
                label = { Text(stringResource(R.string.quantity) + (unit?.let { " ($it)" } ?: "")) },
                isError = !valid,
                supportingText = if (valid) null else {
                    {
                        Text(stringResource(if (StockQuantity.measured(unit)) R.string.measurement_input_error else R.string.count_input_error))
                    }
                },
                singleLine = true,
            )
            // The reason is optional. It is sent along with the quantity.
            OutlinedTextField(value = reason, onValueChange = { reason = it }, label = Labels.reasonLabel, singleLine = true)
            // The update button needs a valid quantity and no running action.
            Button(onClick = { vm.adjustQuantity(quantity, reason) }, enabled = valid && !state.busy, content = Labels.updateQuantityText)
        }
        // The tags section appears only once entityTags has loaded, meaning it is non-null.
        if (state.entityTags != null) {
            Text(stringResource(R.string.tags), style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip adds or removes its tag id in the local draft. Nothing is sent until
                // Save is pressed.
                state.tags.forEach { tag ->
                    FilterChip(
                        tag.id in tagIds,
                        { tagIds = if (tag.id in tagIds) tagIds - tag.id else tagIds + tag.id },
                        { Text(tag.name) },
                    )
                }
            }
            // Save sends the whole selected set, not the individual changes.
            Button(onClick = { vm.setTags(tagIds) }, enabled = !state.busy, content = Labels.saveTagsText)
        }
        if (state.history.isNotEmpty()) {
            Text(stringResource(R.string.history), style = MaterialTheme.typography.titleMedium)
            state.history.forEach { action ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The action kind is localized. The applied time is shown as received.
                    Text("${localizedToken(action.actionKind)} · ${action.appliedAt}", Modifier.weight(1f))
                    // Undo appears only when the eligibility map has an entry for this action
                    // marked eligible. A missing entry shows no button.
                    if (state.undoEligibility[action.id]?.eligible == true) {
                        TextButton(onClick = { vm.undoAction(action) }, enabled = !state.busy, content = Labels.undoText)
                    }
                }
            }
        }
        // Each attachment shows as a 96dp thumbnail when its bytes decode. Otherwise its title is
        // shown as text.
        if (state.attachments.isNotEmpty()) {
            Text(stringResource(R.string.photos), style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                state.attachments.forEach { attachment ->
                    val bytes = state.attachmentImages[attachment.id]
                    // The decode is remembered per byte array, so it reruns only when new bytes
                    // arrive. Missing bytes, or bytes that decodeByteArray cannot read, give null.
                    val image = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
                    if (image != null) Image(image, attachment.title, Modifier.size(96.dp)) else Text(attachment.title)
                }
            }
        }
        // The custody section appears only when the state carries custody data.
        state.custody?.let { custody ->
            Text(stringResource(R.string.custody), style = MaterialTheme.typography.titleMedium)
            // A null current checkout means the asset is not checked out. Otherwise the section
            // shows the checkout's condition, due date and actions.
            val checkout = custody.currentCheckout
            if (checkout == null) {
                Text(stringResource(R.string.not_checked_out))
            } else {
                Text(stringResource(R.string.checked_out_condition, localizedToken(checkout.condition)))
                checkout.dueAt?.let { Text(stringResource(R.string.due_value, it)) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Acknowledge is offered for any status other than exactly "acknowledged".
                    if (checkout.acknowledgementStatus != "acknowledged") {
                        TextButton(onClick = { vm.acknowledgeCheckout(checkout) }, enabled = !state.busy, content = Labels.acknowledgeReceiptText)
                    }
                    // Return is always offered while a checkout exists.
                    TextButton(onClick = { vm.returnCheckout(checkout) }, enabled = !state.busy, content = Labels.returnAssetText)
                }
            }
        }
    }
    // The drafts live inside this branch and are remembered without keys. Each opening starts from
    // the selected entity's current values, and rotation keeps the edits.
    if (editing) {
        var name by rememberSaveable { mutableStateOf(selected.name) }
        var description by rememberSaveable { mutableStateOf(selected.description) }
        var notes by rememberSaveable { mutableStateOf(selected.notes) }
        // The confirm button sends all three fields. A top-level entity has a null parentId and
        // sends a null parent.
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        // The entry stays where it is: its own parent goes back unchanged (only
                        // its id is sent).
                        val parent = selected.parentId?.let { id -> state.items.firstOrNull { it.id == id } ?: selected.copy(id = id) }
                        vm.updateEntity(name, description, notes, parent)
                        editing = false
                    },
                    enabled = name.isNotBlank(),
                ) { Text(stringResource(R.string.save_changes)) }
            },
            dismissButton = { TextButton(onClick = { editing = false }, content = Labels.editCancelText) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the name must be non-blank to enable Save. Description and notes may be
                    // empty.
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = Labels.editNameLabel, singleLine = true)
                    OutlinedTextField(value = description, onValueChange = { description = it }, label = Labels.editDescriptionLabel)
                    OutlinedTextField(value = notes, onValueChange = { notes = it }, label = Labels.editNotesLabel)
                }
            },
        )
    }
    // The move dialog has no confirm button. Each tap moves the entity at once and closes the
    // dialog.
    if (moving) {
        AlertDialog(
            onDismissRequest = { moving = false },
            confirmButton = Labels.noConfirmButton,
            dismissButton = { TextButton(onClick = { moving = false }, content = Labels.moveCancelText) },
            title = Labels.moveDialogTitle,
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Passing null moves the entity to the top level.
                    TextButton(
                        onClick = {
                            vm.moveSelected(null)
                            moving = false
                        },
                        content = Labels.moveToTopLevelText,
                    )
                    // The targets come only from the currently loaded items. They must be
                    // non-archived locations other than the entity itself.
                    state.items.filter { it.kind == "location" && it.id != selected.id && !it.archived }.forEach { location ->
                        TextButton(
                            onClick = {
                                vm.moveSelected(location)
                                moving = false
                            },
                        ) { Text(location.name) }
                    }
                }
            },
        )
    }
}

/**
 * Edits the query and the archived option through the view model. It lists search hits, and
 * tapping a hit opens the entity in the Inventory tab.
 */
@Composable
private fun SearchTab(state: AppState.Ready, vm: AppViewModel, openInventory: (String) -> Unit) {
    val search = state.search
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every keystroke is reported together with the current archived flag. A search
                // runs only from the icon or the keyboard's search action.
                OutlinedTextField(
                    value = search.query,
                    onValueChange = { vm.changeSearch(it, search.includeArchived) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.search_inventory)) },
                    trailingIcon = {
                        IconButton(onClick = vm::submitSearch) { Icon(Icons.Default.Search, stringResource(R.string.search)) }
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { vm.submitSearch() }),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox keeps the query and flips only includeArchived.
                    Checkbox(search.includeArchived, { vm.changeSearch(search.query, it) })
                    Text(stringResource(R.string.search_include_archived))
                }
                // One bar covers both the plain search and the semantic search.
                if (search.loading || search.semanticLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (search.error) ErrorText(stringResource(R.string.search_unavailable))
                if (search.semanticUnavailable) Text(stringResource(R.string.search_semantic_unavailable))
                // No-results appears only after a search has run, and not while semantic loading
                // continues.
                if (search.searched && search.results.isEmpty() && !search.semanticLoading) Text(stringResource(R.string.no_results))
            }
        }
        // Each hit opens its canonical entity id, so the entity is opened even when the hit is not
        // itself the canonical one.
        items(search.results) { hit ->
            ListItem(
                headlineContent = { Text(hit.name) },
                supportingContent = { Text(hit.ancestorPath) },
                overlineContent = if (hit.archived) {
                    { Text(stringResource(R.string.search_archived_item)) }
                } else null,
                modifier = Modifier.clickable { openInventory(hit.canonicalEntityId) },
            )
        }
    }
}

/**
 * Lists stocktake campaigns with a scan action for each, then organizing activities that open the
 * Scan tab.
 */
@Composable
private fun ActivityTab(state: AppState.Ready, vm: AppViewModel, showOrganizing: () -> Unit) {
    // Holds the id of the campaign whose scan dialog is open. Null means no dialog is open.
    var scanning by rememberSaveable { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.fillMaxSize()) {
        // The headers and empty texts are LazyItemScope lambdas, so they are passed as item
        // content directly.
        item(content = Labels.stocktakesHeader)
        if (state.stocktakes.isEmpty()) item(content = Labels.noStocktakesText)
        // Each campaign row shows its observed and expected counts and its localized status.
        // Keying by id keeps rows stable.
        items(state.stocktakes, key = { it.id }) { campaign ->
            ListItem(
                headlineContent = { Text(campaign.name) },
                supportingContent = {
                    Text(
                        stringResource(R.string.stocktake_progress, campaign.observedAssetCount, campaign.expectedAssetCount) +
                            " · " + localizedToken(campaign.status),
                    )
                },
                trailingContent = {
                    TextButton(
                        onClick = { scanning = campaign.id },
                        modifier = Modifier.testTag("stocktake_scan_${campaign.name}"),
                        enabled = !state.busy,
                        content = Labels.stocktakeScanText,
                    )
                },
            )
        }
        // The organize section follows the stocktakes in the same list.
        item(content = Labels.organizeHeader)
        if (state.activities.isEmpty()) item(content = Labels.noOrganizingActivityText)
        // A row is clickable only when the workspace allows organizing and nothing is running. It
        // opens the activity first, then switches to the Scan tab.
        items(state.activities, key = { it.id }) { activity ->
            ListItem(
                headlineContent = { Text(activity.title) },
                supportingContent = { Text(listOfNotNull(activity.locationLabel, localizedToken(activity.status)).joinToString(" · ")) },
                modifier = Modifier.clickable(enabled = state.canOrganize && !state.busy) {
                    vm.openOrganizingActivity(activity)
                    showOrganizing()
                },
            )
        }
    }
    // The dialog shows only while a campaign with that id is still in the list. If the campaign
    // disappears, the dialog closes even though scanning keeps the id.
    state.stocktakes.firstOrNull { it.id == scanning }?.let { campaign ->
        TokenDialog(campaign.name, R.string.scan, { scanning = null }) { vm.scanStocktake(campaign, it) }
    }
}

/**
 * Lists the notifications under a status header. Each unread one gets a mark-read button.
 */
@Composable
private fun AlertsTab(state: AppState.Ready, vm: AppViewModel) {
    LazyColumn(Modifier.fillMaxSize()) {
        // The header text is chosen in order: no notifications gives no_notifications, an unread
        // count of 0 gives caught_up, and anything else gives the notifications title. For
        // example, 5 notifications with 2 unread shows the title.
        item {
            Text(
                stringResource(if (state.notifications.isEmpty()) R.string.no_notifications else if (state.unreadCount == 0) R.string.caught_up else R.string.notifications),
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Only notifications with a null readAt get the mark-read button.
        items(state.notifications, key = { it.id }) { notification ->
            ListItem(
                headlineContent = { Text(notificationText(notification)) },
                supportingContent = { Text(notification.createdAt) },
                trailingContent = if (notification.readAt == null) {
                    { TextButton(onClick = { vm.markNotificationRead(notification) }, content = Labels.markReadText) }
                } else null,
            )
        }
    }
}

/**
 * A notification's text comes from its message key; the part after the last dot names it, so
 * "notification.checkout_overdue" and "checkout_overdue" read alike.
 */
@Composable
private fun notificationText(notification: ProductNotification): String = stringResource(
    when (notification.messageKey.substringAfterLast('.')) {
        "action_conflict" -> R.string.notification_action_conflict
        "billing_changed" -> R.string.notification_billing_changed
        "checkout_overdue" -> R.string.notification_checkout_overdue
        "deletion_failed" -> R.string.notification_deletion_failed
        "deletion_scheduled" -> R.string.notification_deletion_scheduled
        "export_failed" -> R.string.notification_export_failed
        "export_ready" -> R.string.notification_export_ready
        "inventory_changed" -> R.string.notification_inventory_changed
        "invitation_received" -> R.string.notification_invitation_received
        "maintenance_due" -> R.string.notification_maintenance_due
        "qr_changed" -> R.string.notification_qr_changed
        "quota_threshold" -> R.string.notification_quota_threshold
        "scan_completed" -> R.string.notification_scan_completed
        "scan_failed" -> R.string.notification_scan_failed
        "team_checkout_overdue" -> R.string.notification_team_checkout_overdue
        "warranty_expiring" -> R.string.notification_warranty_expiring
        else -> R.string.notification_unknown
    },
)

/**
 * Edits the display name and shows the account, workspace and server, with entry points to account
 * methods, the invitation link, workspace switching, server change and sign-out.
 */
@Composable
private fun SettingsTab(
    state: AppState.Ready,
    vm: AppViewModel,
    onSignOut: () -> Unit,
    onChangeServer: () -> Unit,
    onManageAccountMethods: (() -> Unit)?,
    onManageWorkspaceInvitation: (() -> Unit)?,
) {
    // The draft is keyed on the user object. An updated user from the view model resets it.
    var displayName by rememberSaveable(state.user) { mutableStateOf(state.user.displayName.orEmpty()) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.account), style = MaterialTheme.typography.titleMedium)
        // Email and phone are listed in that order. A null value is skipped.
        listOfNotNull(state.user.email, state.user.phone).forEach { Text(it) }
        OutlinedTextField(
            value = displayName,
            onValueChange = { displayName = it },
            modifier = Modifier.fillMaxWidth(),
            label = Labels.displayNameLabel,
            singleLine = true,
        )
        // Save is enabled for any non-blank draft. The draft is sent as typed.
        Button(onClick = { vm.updateDisplayName(displayName) }, enabled = displayName.isNotBlank(), content = Labels.saveAccountText)
        onManageAccountMethods?.let { OutlinedButton(onClick = it, content = Labels.settingsAccountMethodsText) }
        onManageWorkspaceInvitation?.let { OutlinedButton(onClick = it, content = Labels.settingsInvitationLinkText) }
        Text(stringResource(R.string.workspace), style = MaterialTheme.typography.titleMedium)
        // The workspace line shows the name, then the localized mode and role.
        Text("${state.workspace.name} · ${localizedToken(state.workspace.mode)} · ${localizedToken(state.workspace.role)}")
        // The switch button hands workspace selection back to the view model.
        OutlinedButton(onClick = vm::changeWorkspace, content = Labels.switchWorkspaceText)
        Text(stringResource(R.string.server), style = MaterialTheme.typography.titleMedium)
        Text(state.serverOrigin)
        OutlinedButton(onClick = onChangeServer, content = Labels.changeServerText)
        TextButton(onClick = onSignOut, content = Labels.settingsSignOutText)
    }
}
