/*
 * Renders the account-methods screen from an AccountMethodsState and turns every tap into one of
 * the callbacks passed in. The only state it holds is the text typed into a prompt. While
 * state.prompt is null, the screen shows three method cards (phone, email, WeChat) and a
 * verify-all button. While a prompt is set, a prompt card replaces all of them. The prompt card
 * answers through the single onVerify callback, with a method name, the typed identifier or code,
 * or the literal "confirm", and with null when the user cancels.
 */
package com.bridavio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Shows the account's phone, email and WeChat state and the prompt of the running operation. Every
 * prompt is answered through onVerify; null backs out of it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountMethodsScreen(
    state: AccountMethodsState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onBind: (AccountMethod) -> Unit,
    onUnbindWechat: () -> Unit,
    onVerify: (String?) -> Unit,
    onVerifyMethods: () -> Unit,
) {
    // The labels are stored lambdas in a shared object. They are passed straight into slot
    // parameters instead of being written inline.
    val labels = AccountMethodsScreenLabels
    // A refresh (loading) or a user action (busy) blocks starting another one.
    val idle = !state.loading && !state.busy
    // Back is always enabled, so the user can leave in the middle of a refresh. Refresh is enabled
    // only when idle, so a second load cannot start on top of a running one.
    Scaffold(
        topBar = {
            TopAppBar(
                title = labels.accountMethodsTitle,
                navigationIcon = { IconButton(onClick = onBack, content = labels.backIcon) },
                actions = { IconButton(onClick = onRetry, enabled = idle, content = labels.refreshIcon) },
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            // The column is capped at 560dp and centred by the Box's TopCenter alignment, so
            // tablets show a readable strip. It scrolls so that a tall prompt card stays reachable
            // above the keyboard.
            Column(
                Modifier.widthIn(max = 560.dp).fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The bar shows whenever loading or busy is true, which is exactly when the
                // buttons below are disabled.
                if (!idle) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The message is shown above both the rows and the prompt card, so an error stays
                // visible while a prompt is open.
                state.message?.let {
                    // A polite live region makes screen readers announce new message text without
                    // cutting off what they are already reading.
                    Text(
                        it,
                        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium
                    )
                }
                // A running prompt takes the place of the rows until it is answered or dismissed.
                val prompt = state.prompt
                // The prompt card receives only onVerify. The rows and the verify-all button leave
                // composition, so no bind, unlink or verify call can start until the prompt is
                // answered or dismissed.
                if (prompt != null) AccountMethodsPromptCard(prompt, onVerify) else {
                    // A linked phone shows its value through the verified-contact format string.
                    // Otherwise the card shows the not-linked text.
                    AccountMethodCard(
                        stringResource(R.string.account_methods_phone),
                        state.phone?.let { stringResource(R.string.account_methods_verified_contact, it) }
                            ?: stringResource(R.string.account_methods_not_linked),
                    ) {
                        // The add button appears only while no phone is linked. A linked phone
                        // offers no action on this card.
                        if (state.phone == null) OutlinedButton({ onBind(AccountMethod.Phone) }, enabled = idle) {
                            Text(stringResource(R.string.account_methods_add_phone))
                        }
                    }
                    // The email card follows the same rules as the phone card: the value is shown
                    // when linked, and the add button appears only when email is null.
                    AccountMethodCard(
                        stringResource(R.string.account_methods_email),
                        state.email?.let { stringResource(R.string.account_methods_verified_contact, it) }
                            ?: stringResource(R.string.account_methods_not_linked),
                    ) {
                        if (state.email == null) OutlinedButton({ onBind(AccountMethod.Email) }, enabled = idle) {
                            Text(stringResource(R.string.account_methods_add_email))
                        }
                    }
                    // The WeChat status has three states: wechatBound true, false or null, where
                    // null means unknown.
                    AccountMethodCard(
                        stringResource(R.string.account_methods_wechat),
                        stringResource(
                            when {
                                // Availability is checked first. For example, wechatAvailable
                                // false with wechatBound true still shows the unavailable text,
                                // and the buttons below are both hidden.
                                !state.wechatAvailable -> R.string.account_methods_wechat_unavailable
                                // Only an exact true counts as linked. A null falls through to the
                                // unknown-status text.
                                state.wechatBound == true -> R.string.account_methods_verified
                                state.wechatBound == false -> R.string.account_methods_not_linked
                                else -> R.string.account_methods_status_unknown
                            }
                        ),
                    ) {
                        // An unknown status offers both; the verified profile decides what happens.
                        if (state.wechatAvailable && state.wechatBound != true) {
                            // Link is hidden only when wechatBound is true. It shows for false and
                            // for null.
                            OutlinedButton({ onBind(AccountMethod.Wechat) }, enabled = idle, content = labels.linkWechatText)
                        }
                        // Unlink is hidden only when wechatBound is false. For example, true shows
                        // only unlink, false shows only link, and null shows both.
                        if (state.wechatAvailable && state.wechatBound != false) {
                            OutlinedButton(onUnbindWechat, enabled = idle, content = labels.unlinkWechatText)
                        }
                    }
                    // The button is full width, so it reads as the screen's main action below the
                    // cards. Like the other actions, it waits for idle.
                    Button(onVerifyMethods, Modifier.fillMaxWidth(), enabled = idle, content = labels.verifyMethodsText)
                }
            }
        }
    }
}

/**
 * Lays out one method: the title, a secondary value line, and a row for the action buttons. When
 * the actions lambda emits nothing, the row is left empty.
 */
@Composable
private fun AccountMethodCard(title: String, value: String, actions: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // The actions lambda is called inside a Row, so each button it emits is placed side by
            // side with 8dp gaps.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
        }
    }
}

/**
 * Draws the running prompt as a card, with one branch per prompt kind, and routes every answer
 * through onVerify. The prompt buttons are not gated on idle.
 */
@Composable
private fun AccountMethodsPromptCard(prompt: AccountMethodsPrompt, onVerify: (String?) -> Unit) {
    // This refers to the same shared labels object that the screen uses.
    val labels = AccountMethodsScreenLabels
    // Keyed on the prompt, so a new prompt (for example a re-prompt with a send error) starts from
    // its own initial value.
    val input = rememberSaveable(prompt) {
        // Only an identifier prompt brings a starting value. The code and confirmation prompts
        // start from an empty field. Because the field state is saveable, typed text survives
        // rotation.
        mutableStateOf((prompt as? AccountMethodsPrompt.EnterIdentifier)?.initialValue.orEmpty())
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // This is a when statement over the prompt. A prompt kind with no branch here shows an
            // empty card.
            when (prompt) {
                is AccountMethodsPrompt.ChooseIdentity -> {
                    // chooseMethodText is a plain composable lambda, so it is called directly and
                    // emits its Text in place.
                    labels.chooseMethodText()
                    // Each offered method gets one full-width button. The answer is the enum
                    // constant's name; for example, AccountMethod.Email sends "Email".
                    prompt.methods.forEach { method ->
                        OutlinedButton({ onVerify(method.name) }, Modifier.fillMaxWidth()) {
                            // The button content depends on the method. Email and WeChat show
                            // their names. Phone shows the open-in-browser label instead.
                            when (method) {
                                AccountMethod.Email -> Text(stringResource(R.string.account_methods_email))
                                AccountMethod.Wechat -> Text(stringResource(R.string.account_methods_wechat))
                                // The phone is verified in the browser.
                                AccountMethod.Phone -> labels.openBrowserText(this)
                            }
                        }
                    }
                    // Null backs out of the prompt without choosing a method.
                    TextButton({ onVerify(null) }, content = labels.cancelText)
                }

                is AccountMethodsPrompt.EnterIdentifier -> {
                    // The phone flag drives the title, field label, hint and keyboard. Any method
                    // other than phone is treated as email here.
                    val phone = prompt.method == AccountMethod.Phone
                    Text(
                        stringResource(if (phone) R.string.account_methods_add_phone else R.string.account_methods_add_email),
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The field reads and writes the shared input state, so whatever the user
                    // types is what the send button passes on.
                    OutlinedTextField(
                        value = input.value,
                        onValueChange = { input.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(if (phone) R.string.account_methods_phone else R.string.account_methods_email)) },
                        supportingText = {
                            // A failed send re-prompts with its error in place of the format hint.
                            val error = prompt.sendError
                            if (error != null) Text(stringResource(error))
                            else if (phone) Text(stringResource(R.string.account_methods_phone_format))
                        },
                        isError = prompt.sendError != null,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = if (phone) KeyboardType.Phone else KeyboardType.Email)
                    )
                    // The send and cancel buttons sit side by side below the field.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Blank or whitespace-only input keeps Send disabled. Otherwise the
                        // current field text is passed to onVerify.
                        Button({ onVerify(input.value) }, enabled = input.value.isNotBlank()) {
                            Text(stringResource(R.string.account_methods_send_code))
                        }
                        // Cancel answers null and leaves the typed identifier behind.
                        TextButton({ onVerify(null) }, content = labels.cancelText)
                    }
                }

                is AccountMethodsPrompt.EnterCode -> {
                    // The title depends on prompt.current. True asks to verify the existing
                    // contact, and false asks to verify the new one.
                    Text(
                        stringResource(if (prompt.current) R.string.account_methods_verify_current else R.string.account_methods_verify_new),
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The "code sent to" line appears only when the prompt carries a destination.
                    prompt.destination?.let {
                        Text(stringResource(R.string.account_methods_code_sent_to, it), style = MaterialTheme.typography.bodyMedium)
                    }
                    // The NumberPassword keyboard gives a numeric keypad and masks the entered
                    // characters.
                    OutlinedTextField(
                        value = input.value,
                        onValueChange = { input.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.account_methods_code)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                    // The verify and cancel buttons sit side by side below the code field.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // As with sending, Verify needs non-blank input. The entered code goes to
                        // onVerify.
                        Button({ onVerify(input.value) }, enabled = input.value.isNotBlank()) {
                            Text(stringResource(R.string.account_methods_verify))
                        }
                        // cancelText2 renders the same cancel string as the other cancel labels.
                        // It is a separate lambda value.
                        TextButton({ onVerify(null) }, content = labels.cancelText2)
                    }
                }

                // This prompt carries no data. It is matched as a single value rather than with an
                // is-check.
                AccountMethodsPrompt.ConfirmWechatUnbind -> {
                    // Only the confirmation text is shown. No identifier or code is asked for.
                    Text(stringResource(R.string.account_methods_unlink_confirmation), style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Confirming sends the literal "confirm". The button reuses the unlink
                        // label, so it reads the same as the button that opened this prompt.
                        Button({ onVerify("confirm") }, content = labels.unlinkWechatText)
                        // Dismissing answers null, which backs out without unlinking.
                        TextButton({ onVerify(null) }, content = labels.cancelText2)
                    }
                }

                // The consent prompt is also a single value. Only its wording differs from the
                // unlink confirmation.
                AccountMethodsPrompt.ConfirmIdentityConsent -> {
                    // The title asks the user to confirm their identity. The explanation below
                    // says why.
                    Text(stringResource(R.string.account_methods_confirm_identity), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.account_methods_identity_explanation), style = MaterialTheme.typography.bodyMedium)
                    // The allow and cancel buttons sit side by side below the explanation.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Allowing sends "confirm". Cancel below sends null.
                        Button({ onVerify("confirm") }) {
                            Text(stringResource(R.string.account_methods_allow_verification))
                        }
                        // cancelText3 is another separate lambda that shows the same cancel
                        // string.
                        TextButton({ onVerify(null) }, content = labels.cancelText3)
                    }
                }
            }
        }
    }
}
