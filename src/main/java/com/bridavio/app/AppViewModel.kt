/*
 * Drives every screen from one StateFlow of AppState: startup picks server configuration, sign-in
 * or a session refresh, and choosing a workspace yields a Ready state that inventory, search,
 * custody, stocktake and organizing actions then update. Each coroutine takes a privateScope
 * snapshot before its network calls and publishes only if isCurrent still holds, usually also
 * checking that the workspace id is unchanged. resetPrivateWork invalidates that scope and cancels
 * searches, polls and pending submissions whenever the server, account or workspace changes.
 * Failures go through fail(), where a 401 clears the session and signs out and other errors become
 * a message on Ready.
 */
package com.bridavio.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bridavio.app.data.ApiException
import com.bridavio.app.data.AssistantMediaRequest
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.CheckoutSummary
import com.bridavio.app.data.CreateAssistantTurnRequest
import com.bridavio.app.data.CreateInventoryDraft
import com.bridavio.app.data.CreateInventoryRequest
import com.bridavio.app.data.InventoryAction
import com.bridavio.app.data.InventoryEntity
import com.bridavio.app.data.InventorySearchHit
import com.bridavio.app.data.KeystoreSessionStore
import com.bridavio.app.data.NotificationEnvelope
import com.bridavio.app.data.OrganizingActivity
import com.bridavio.app.data.OrganizingLocation
import com.bridavio.app.data.PreferencesServerOriginStore
import com.bridavio.app.data.PrivateRequestScope
import com.bridavio.app.data.ProductNotification
import com.bridavio.app.data.SemanticSearchResponse
import com.bridavio.app.data.StocktakeCampaign
import com.bridavio.app.data.UpdateInventoryRequest
import com.bridavio.app.data.User
import com.bridavio.app.data.Workspace
import com.bridavio.app.data.WorkspaceInvitation
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Decides whether an organizing read may be retried: an ApiException counts only for 429 or any
 * 5xx status, and any other throwable counts only if it is an IOException. For example, 503 and a
 * dropped connection retry, while 404, 401 or an IllegalStateException do not. Plan loading and
 * plan polling use it, and confirmPlan uses it to treat a failure as ambiguous.
 */
internal fun Throwable.isRetryableOrganizingRead(): Boolean =
    if (this is ApiException) {
        // Status range is inclusive, so 500 and 599 are both retryable.
        status == 429 || status in 500..599
    } else {
        this is IOException
    }

/**
 * Picks the state shown after startup fails. With no loaded user, or with an expired (401)
 * session, it falls back to SignedOut. Otherwise the signed-in user stays visible in
 * WorkspaceUnavailable together with the message.
 */
fun workspaceStartupFailure(
    origin: String,
    user: User?,
    expired: Boolean,
    message: String
): AppState {
    // The message is dropped only when expired, so an expired session lands on a plain sign-in
    // screen. A failure of me() with, for example, a 500 reaches SignedOut with the error text.
    if (user == null || expired) return AppState.SignedOut(
        serverOrigin = origin,
        message = message.takeUnless { expired }
    )
    return AppState.WorkspaceUnavailable(
        user,
        message
    )
}

/** Owns app state and orchestration. */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Job of the running assistant-turn poll. pollAssistantTurn replaces it, and it is cancelled
     * on reset and when a scan or another activity takes over.
     */
    private var assistantPoll: Job? = null
    /**
     * Pending organizing submission, kept across resends of an identical draft so its staged file,
     * upload id, media id and keys are reused. It is cleared once a scan or turn is accepted, on
     * discard, and on reset.
     */
    private var assistantSubmission: AssistantSubmission? = null
    // Bumped on every inventory refresh so that responses of older requests are dropped.
    private var inventoryGeneration: Int = 0
    /**
     * Shared by loadPlanForTurn and pollPlan, so starting either one cancels whichever plan job
     * was running.
     */
    private var planPoll: Job? = null
    private var scanPoll: Job? = null
    /**
     * Scan id paired with the idempotency key used to resubmit that scan; it lets repeated retries
     * of one failed scan send the same key.
     */
    private var scanRetry: Pair<String, String>? = null
    /**
     * Coroutine of the current two-phase search, cancelled when the query changes, a new search
     * starts, or on reset.
     */
    private var searchJob: Job? = null
    /**
     * Coroutine loading organizing targets; a new load cancels the previous one.
     */
    private var targetsJob: Job? = null
    /**
     * Session storage passed to every BoxApi client created here, so sessions survive client
     * replacement.
     */
    private val sessionStore = KeystoreSessionStore(application)
    /**
     * Persisted server origin, with the build-time origin supplied as the store's default
     * argument.
     */
    private val serverOriginStore = PreferencesServerOriginStore(application, BuildConfig.BOX_AI_API_ORIGIN)
    /**
     * Null when no origin is stored. configureServer replaces it and changeServer clears it; most
     * actions read it with requireNotNull or !!.
     */
    internal var api: BoxApi? = serverOriginStore.load()?.let { BoxApi(it, sessionStore) }
    /**
     * Internal so the top-level search helpers in this file can publish search updates.
     */
    internal val _state = MutableStateFlow<AppState>(AppState.Starting)
    val state: StateFlow<AppState> = _state.asStateFlow()
    /**
     * Idempotency keys for plan confirmations, keyed by workspace, plan id and plan version. A key
     * survives failed attempts so retries reuse it, is removed after a confirmed outcome, and is
     * cleared on reset.
     */
    private val confirmationKeys = mutableMapOf<PlanReviewKey, String>()
    /**
     * Staleness guard: code takes snapshot() before a request and drops the result unless
     * isCurrent(snapshot) is still true afterwards. resetPrivateWork calls invalidate().
     */
    internal val privateScope = PrivateRequestScope()

    /**
     * Chooses the first state. With no client it shows ConfigurationRequired, with a client but no
     * stored session it shows SignedOut with the origin's trailing slash removed, and otherwise it
     * loads the session in the background.
     */
    init {
        val configuredApi = api
        when {
            configuredApi == null -> _state.value = AppState.ConfigurationRequired()
            !configuredApi.hasSession() -> _state.value = AppState.SignedOut(configuredApi.origin.toString().trimEnd('/'))
            else -> refreshSession()
        }
    }

    /**
     * Validates a typed server address before keeping it. The address is normalized to an HTTPS
     * origin, and a throwaway client fetches the public config. Only a server that advertises
     * native OAuth is saved and becomes the active client. Any failure, including a rejected
     * address during normalization, clears the client and returns to ConfigurationRequired with
     * the error text.
     */
    fun configureServer(address: String) = launch {
        // Invalidates work bound to the previous server before anything is replaced.
        resetPrivateWork()
        _state.value = AppState.Starting
        try {
            val origin = PreferencesServerOriginStore.normalizeHttpsOrigin(address)
            val candidate = BoxApi(origin, sessionStore)
            val configuration = candidate.publicConfig()
            if (configuration.nativeOauth == null) {
                throw IllegalArgumentException("This server has not enabled native Logto sign in")
            }
            // The origin is persisted only after the config check passes, so a server without
            // native sign-in is not remembered.
            serverOriginStore.save(origin)
            api = candidate
            _state.value = AppState.SignedOut(origin)
        } catch (error: Throwable) {
            api = null
            _state.value = AppState.ConfigurationRequired(error.userMessage())
        }
    }

    /**
     * Fully forgets the server: pending work, the session, the client and the saved origin, in
     * that order.
     */
    fun changeServer() {
        resetPrivateWork()
        api?.clearSession()
        api = null
        serverOriginStore.clear()
        _state.value = AppState.ConfigurationRequired()
    }

    fun authenticationFailed(error: Throwable) {
        // A registration requirement carries the terms and privacy versions forward. Its generic
        // consent message is hidden (null), while any other message text is shown.
        _state.value = if (error is NativeRegistrationRequired) {
            AppState.RegistrationRequired(
                termsVersion = error.termsVersion,
                privacyVersion = error.privacyVersion,
                message = error.message?.takeUnless { it == "Registration requires legal consent" }
            )
        } else {
            // requireNotNull throws if no origin has been saved, so this branch expects a
            // configured server.
            AppState.SignedOut(requireNotNull(serverOriginStore.load()), error.userMessage())
        }
    }

    /**
     * Resets before refreshing so results from the previous account cannot land in the new
     * session.
     */
    fun authenticationCompleted() {
        resetPrivateWork()
        refreshSession()
    }

    /**
     * Clears local state only; the server-side logout happens in logout().
     */
    fun signedOut() {
        resetPrivateWork()
        api?.clearSession()
        _state.value = AppState.SignedOut(requireNotNull(serverOriginStore.load()))
    }

    /**
     * Loads the user and the active workspaces. Exactly one active workspace is opened directly.
     * With zero or several, WorkspaceChoice is shown along with pending invitations. For example,
     * two active workspaces lead to the choice screen, while none leads there too so a first
     * workspace can be created or an invitation accepted.
     */
    fun refreshSession() = launch {
        val client = api ?: return@launch
        // The snapshot is taken before the Starting state is published, so a reset during the load
        // makes every later check fail.
        val scope = privateScope.snapshot()
        _state.value = AppState.Starting
        // Kept outside the try so that a failure after me() still knows the user and can show
        // WorkspaceUnavailable instead of signing out.
        var user: User? = null
        try {
            val current = client.me()
            user = current
            val workspaces = client.workspaces().filter { it.state == "active" }
            if (!privateScope.isCurrent(scope)) return@launch
            val selected = workspaces.singleOrNull()
            if (selected != null) {
                selectWorkspaceInternal(current, workspaces, selected, scope)
            } else {
                // Invitation loading falls back to an empty list on any non-401 error. A 401
                // propagates to the catch below and clears the session.
                val invitations = retainUnlessUnauthorized(emptyList()) { client.fetchPendingInvitations() }
                if (!privateScope.isCurrent(scope)) return@launch
                _state.value = AppState.WorkspaceChoice(current, workspaces, invitations = invitations)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the generic Exception handler below cannot turn it into
            // an error state.
            throw error
        } catch (error: Exception) {
            if (!privateScope.isCurrent(scope)) return@launch
            val unauthorized = error is ApiException && error.status == 401
            // Only a 401 invalidates the stored session; other failures keep it for retry.
            if (unauthorized) client.clearSession()
            // Traced: me() failing with 401 gives user null and expired true, so SignedOut without
            // a message. workspaces() failing with 500 leaves the user set, so
            // WorkspaceUnavailable with the error text.
            _state.value = workspaceStartupFailure(
                client.origin.toString().trimEnd('/'),
                user,
                unauthorized,
                error.userMessage()
            )
        }
    }

    /**
     * Creating and joining share openNewWorkspace; each lambda returns the id of the workspace to
     * open.
     */
    fun createFirstWorkspace(name: String) = openNewWorkspace { it.createFirstWorkspace(name) }

    fun acceptWorkspaceInvitation(invitation: WorkspaceInvitation) = openNewWorkspace { it.acceptWorkspaceInvitation(invitation) }

    /**
     * Runs only from a non-busy WorkspaceChoice. It marks the state busy, creates or joins once,
     * reloads the active workspaces and opens the one whose id was returned. On a non-401 failure
     * the id is stored as pendingWorkspaceId, so the next attempt skips creation and only retries
     * the reload and selection.
     */
    private fun openNewWorkspace(createOrJoin: suspend (BoxApi) -> String): Job = launch {
        val choice = _state.value as? AppState.WorkspaceChoice ?: return@launch
        val api = api ?: return@launch
        if (choice.busy) return@launch
        val scope = privateScope.snapshot()
        var workspaceId: String? = choice.pendingWorkspaceId
        _state.value = choice.copy(message = null, busy = true)
        try {
            // A workspace created or joined earlier is reused instead of creating another one.
            if (workspaceId == null) {
                workspaceId = createOrJoin(api)
            }
            if (!privateScope.isCurrent(scope)) return@launch
            val workspaces = api.workspaces().filter { it.state == "active" }
            // first() throws NoSuchElementException if the new workspace is not yet listed as
            // active. The catch then keeps pendingWorkspaceId so a retry only re-reads the list.
            val workspace = workspaces.first { it.id == workspaceId }
            selectWorkspaceInternal(choice.user, workspaces, workspace, scope)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            if (!privateScope.isCurrent(scope)) return@launch
            // A 401 at any step signs out completely rather than keeping the choice screen.
            if (error is ApiException && error.status == 401) {
                signedOut()
            } else {
                _state.value = choice.copy(message = error.userMessage(), pendingWorkspaceId = workspaceId)
            }
        }
    }

    /**
     * Opens an existing workspace using the user and workspace list already held by the choice
     * state, without re-reading them. A 401 clears the session and signs out; other errors return
     * to the choice screen with a message.
     */
    fun chooseWorkspace(workspace: Workspace) = launch {
        val choice = _state.value as? AppState.WorkspaceChoice ?: return@launch
        if (choice.busy) return@launch
        _state.value = choice.copy(message = null, busy = true)
        // The snapshot is taken after busy is published, so only resets from this point on make
        // the attempt stale.
        privateScope.snapshot().also { scope ->
            try {
                selectWorkspaceInternal(choice.user, choice.workspaces, workspace, scope)
            } catch (error: Throwable) {
                if (!privateScope.isCurrent(scope)) return@launch
                if (error is ApiException && error.status == 401) {
                    api?.clearSession()
                    _state.value = AppState.SignedOut(requireNotNull(serverOriginStore.load()))
                } else {
                    _state.value = choice.copy(message = error.userMessage())
                }
            }
        }
    }

    /**
     * Opens a workspace whose invitation was accepted elsewhere, and throws unless the signed-in
     * user, the server origin and the resulting Ready state all match the invitation. check()
     * failures throw IllegalStateException. A workspace that is not yet active throws IOException,
     * and a 401 signs out first and is then rethrown, so the caller decides how to report each
     * case.
     */
    internal suspend fun openInvitedWorkspace(
        workspaceId: String,
        expectedUserId: String,
        expectedOrigin: String,
    ) {
        // The current session must already point at the server the invitation came from.
        val invitedApi = checkNotNull(api?.takeIf { it.origin.toString().trimEnd('/') == expectedOrigin })
        val invitationScope = privateScope.snapshot()
        try {
            val user = invitedApi.me()
            check(user.id == expectedUserId)
            // A reset during the await is turned into an exception instead of a silent return, so
            // the caller never treats a stale attempt as success.
            check(privateScope.isCurrent(invitationScope))
            val workspaces = invitedApi.workspaces().filter { workspace -> workspace.state == "active" }
            check(privateScope.isCurrent(invitationScope))
            val workspace = workspaces.firstOrNull { it.id == workspaceId }
                ?: throw IOException("The joined workspace is not available yet.")
            selectWorkspaceInternal(user, workspaces, workspace, invitationScope)
            val selected = _state.value as? AppState.Ready
            // selectWorkspaceInternal returns silently when its scope is stale, so this confirms
            // that Ready was actually published for the expected user and workspace.
            check(selected != null && selected.user.id == expectedUserId && selected.workspace.id == workspaceId)
        } catch (error: ApiException) {
            if (error.status == 401) fail(error, invitationScope)
            throw error
        }
    }

    /**
     * Makes the workspace current on the client and checks organizing permission, falling back to
     * false on any non-401 error. If the caller's scope is still current, it resets private work
     * and publishes a fresh Ready. Only then does it start the inventory, supporting-data and, if
     * permitted, organizing-target loads.
     */
    private suspend fun selectWorkspaceInternal(
        user: User,
        workspaces: List<Workspace>,
        workspace: Workspace,
        selectionScope: Long,
    ) {
        val currentApi = requireNotNull(api)
        // Runs before the permission check and the reads that follow, so the client already
        // targets the chosen workspace.
        currentApi.selectWorkspace(workspace.id)
        val organize = retainUnlessUnauthorized(false) {
            checkCanOrganize(currentApi, workspace)
        }
        // Returns without publishing when stale; callers such as openInvitedWorkspace detect this
        // by inspecting the state afterwards.
        if (!privateScope.isCurrent(selectionScope)) return
        // Clears jobs and keys belonging to the previous workspace. The loads started below take
        // their own snapshots after this reset.
        resetPrivateWork()
        _state.value = AppState.Ready(
            user = user,
            workspace = workspace,
            workspaces = workspaces,
            serverOrigin = requireNotNull(serverOriginStore.load()),
            canOrganize = organize,
        )
        // These three calls launch independent coroutines, and each reads the Ready state just
        // published.
        refreshInventory()
        refreshSupporting()
        if (organize) refreshOrganizingTargets()
    }

    /**
     * Returns to the choice screen with the lists already held, without re-reading workspaces or
     * invitations.
     */
    fun changeWorkspace() {
        val current = _state.value as? AppState.Ready ?: return
        resetPrivateWork()
        _state.value = AppState.WorkspaceChoice(
            user = current.user,
            workspaces = current.workspaces,
        )
    }

    /**
     * Cancels any running search and replaces the search with a new InventorySearch built only
     * from the query and flag. Earlier results, loading and error flags are not carried over.
     */
    fun changeSearch(query: String, includeArchived: Boolean) {
        val current = _state.value as? AppState.Ready ?: return
        searchJob?.cancel()
        _state.value = current.copy(search = InventorySearch(query, includeArchived))
    }

    /**
     * Sends the trimmed query but keeps the untrimmed text on screen. A blank query, a missing
     * client or a non-Ready state does nothing.
     */
    fun submitSearch() {
        val current = _state.value as? AppState.Ready ?: return
        val query = current.search.query.trim()
        val currentApi = api ?: return
        if (query.isEmpty()) return
        val workspaceId = current.workspace.id
        val requestScope = privateScope.snapshot()
        val includeArchived = current.search.includeArchived
        searchJob?.cancel()
        _state.value = current.copy(
            search = InventorySearch(
                query = current.search.query,
                includeArchived = includeArchived,
                loading = true,
            ),
        )
        // The search runs with values captured here, so later edits to the query do not change the
        // request in flight.
        searchJob = viewModelScope.launch {
            submitSearch(
                api = currentApi,
                workspaceId = workspaceId,
                query = query,
                includeArchived = includeArchived,
                model = this@AppViewModel,
                workspaceScope = requestScope,
            )
        }
    }

    /**
     * Loads organizing targets only for workspaces where the user may organize. A newer load
     * cancels this one, and errors go through fail with this request's snapshot.
     */
    fun refreshOrganizingTargets() {
        val current = _state.value as? AppState.Ready ?: return
        if (!current.canOrganize) return
        targetsJob?.cancel()
        val requestScope = privateScope.snapshot()
        targetsJob = launch {
            try {
                val targets = requireNotNull(api).organizingTargets(current.workspace.id)
                // The result is applied to the latest Ready state rather than the captured one, so
                // unrelated updates made meanwhile are kept.
                val again = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(requestScope)) return@launch
                _state.value = again.copy(
                    organizingTargets = targets,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                fail(error, requestScope)
            }
        }
    }

    /**
     * Fetches one entity by id and, while still current, hands it to selectItem, which publishes
     * it and loads its details.
     */
    fun openInventoryEntity(id: String) = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val scope = privateScope.snapshot()
        try {
            val entity = requireNotNull(api).inventory(current.workspace.id, id)
            // Ignore the result if the private request scope changed while loading.
            if (privateScope.isCurrent(scope)) selectItem(entity)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fail(error, scope)
        }
    }

    /**
     * Switches the list between archived and active entities, clears the selection, and reloads
     * from the first page because append defaults to false.
     */
    fun toggleArchived() {
        val current = _state.value as? AppState.Ready ?: return
        _state.value = current.copy(archived = !current.archived, selected = null)
        refreshInventory()
    }

    /**
     * Each call increments inventoryGeneration, and a response is applied only if no later call or
     * reset has incremented it and the workspace is unchanged. For example, if call 4 answers
     * after call 5 has started, call 4's page is dropped. append passes the saved cursor and
     * merges the page; otherwise the list is replaced.
     */
    fun refreshInventory(append: Boolean = false) = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val generation = ++inventoryGeneration
        _state.value = current.copy(loading = true, message = null)
        try {
            val page = api!!.listInventory(
                current.workspace.id,
                current.workspace.defaultContentSpaceId,
                archived = current.archived,
                cursor = if (append) current.nextCursor else null,
            )
            val latest = _state.value as? AppState.Ready ?: return@launch
            if (generation != inventoryGeneration || latest.workspace.id != current.workspace.id) return@launch
            _state.value = latest.copy(
                items = if (append) (latest.items + page.items).distinctBy { it.id } else page.items,
                nextCursor = page.nextCursor,
                loading = false,
            )
        } catch (error: Throwable) {
            // Errors are reported only for the newest request. fail receives no scope here, so it
            // does not check privateScope.
            if (generation == inventoryGeneration) fail(error)
        }
    }

    // Marks the entity as selected, then loads its tags, history, undo eligibility, image previews
    // and custody record, and publishes them only if the selection is still current.
    fun selectItem(entity: InventoryEntity?) = launch {
        // Detail fields are cleared immediately so the previous selection's tags, history and
        // images are not shown while the new ones load.
        val current = _state.value as? AppState.Ready ?: return@launch
        val requestScope = privateScope.snapshot()
        _state.value = current.copy(
            selected = entity,
            tags = emptyList(),
            entityTags = null,
            history = emptyList(),
            undoEligibility = emptyMap(),
            attachments = emptyList(),
            attachmentImages = emptyMap(),
            custody = null,
        )
        if (entity == null) return@launch
        // runCatching catches every throwable, including cancellation, which fail ignores.
        // Failures of tags or entityTags abort the whole load, while the other reads fall back to
        // empty values or are omitted.
        runCatching {
            val api = this@AppViewModel.api!!
            val tags = api.tags(current.workspace.id, entity.contentSpaceId)
            val entityTags = api.entityTags(current.workspace.id, entity.id)
            val history = retainUnlessUnauthorized(emptyList()) {
                loadEntityHistory(api, current, entity)
            }
            // Undo eligibility is checked only for the four listed action kinds. Each check that
            // fails with a non-401 error is left out, and the remaining results are pairs
            // collected into a map.
            val eligible = history
                .filter { it.actionKind in listOf("rename", "move", "archive", "quantity_adjustment") }
                .mapNotNull { action ->
                    retainUnlessUnauthorized(null) {
                        checkUndoEligibility(action, api, current)
                    }
                }
                .toMap()
            val attachments = retainUnlessUnauthorized(emptyList()) {
                api.attachments(current.workspace.id, entity.id)
            }
            // Previews are downloaded for at most the first four image attachments, and any
            // download that fails is simply missing from the map.
            val attachmentBytes = attachments
                .filter { it.detectedMime.startsWith("image/") }
                .take(4)
                .mapNotNull { attachment ->
                    retainUnlessUnauthorized(null) {
                        api.attachmentBytes(attachment)
                    }?.let { attachment.id to it }
                }
                .toMap()
            // Custody history is read only for items in team workspaces; everything else keeps
            // custody null.
            val custodyHistory = if (current.workspace.mode == "team" && entity.kind == "item") {
                retainUnlessUnauthorized(null) {
                    api.custodyHistory(current.workspace.id, entity.id)
                }
            } else null
            val readyState = _state.value as? AppState.Ready ?: return@runCatching
            // Published only if the scope is current and the same entity is still selected, so a
            // quick reselection discards these details.
            if (privateScope.isCurrent(requestScope) && readyState.selected?.id == entity.id) {
                _state.value = readyState.copy(
                    tags = tags,
                    entityTags = entityTags,
                    history = history,
                    undoEligibility = eligible,
                    attachments = attachments,
                    attachmentImages = attachmentBytes,
                    custody = custodyHistory,
                )
            }
        }.onFailure { fail(it, requestScope) }
    }

    // Entity, item and tag actions (create, update, archive, move, adjust quantity and set tags).
    // Each action runs its change through mutate() against the current Ready state.
    fun createEntity(draft: CreateInventoryDraft, onCreated: (String) -> Unit) = mutate { ready ->
        val scope = privateScope.snapshot()
        // Locations are always sent with tracking mode "none" and quantity "0". Name and quantity
        // are trimmed. The entity id and idempotency key come from the draft, so resending the
        // same draft reuses them.
        val entity = requireNotNull(api).createInventory(
            ready.workspace.id,
            CreateInventoryRequest(
                id = draft.entityId,
                contentSpaceId = ready.workspace.defaultContentSpaceId,
                parentId = draft.parentId,
                kind = draft.kind,
                name = draft.name.trim(),
                trackingMode = if (draft.kind == "location") "none" else draft.trackingMode,
                quantity = if (draft.kind == "location") "0" else draft.quantity.trim(),
                idempotencyKey = draft.idempotencyKey,
            ),
        )
        // Only report back if no newer private request has replaced this one meanwhile.
        if (privateScope.isCurrent(scope)) {
            onCreated(entity.id)
            // A new location can be an organizing target, so the targets are reloaded.
            if (entity.kind == "location") refreshOrganizingTargets()
        }
        // The new entity is put first and any older copy with the same id is removed, so a
        // repeated create does not duplicate it.
        ready.copy(items = listOf(entity) + ready.items.filterNot { it.id == entity.id }, message = getApplication<Application>().getString(R.string.inventory_saved_named, entity.name))
    }

    /**
     * Each call sends a fresh idempotency key and the selected entity's version as
     * expectedVersion. sortOrder and itemDetails are passed through unchanged. A 409 from the
     * server is shown as a "record changed" message by userMessage.
     */
    fun updateEntity(name: String, description: String, notes: String, parent: InventoryEntity?) = mutate { ready ->
        val selected = ready.selected ?: return@mutate ready
        val updated = requireNotNull(api).updateInventory(
            ready.workspace.id,
            selected.id,
            UpdateInventoryRequest(
                idempotencyKey = UUID.randomUUID().toString(),
                expectedVersion = selected.version,
                name = name.trim(),
                parentId = parent?.id,
                description = description.trim(),
                notes = notes.trim(),
                sortOrder = selected.sortOrder,
                itemDetails = selected.itemDetails,
            ),
        )
        // Replaces the entity in the list and in the selection with the server's returned copy.
        ready.copy(items = ready.items.map { if (it.id == updated.id) updated else it }, selected = updated, message = getApplication<Application>().getString(R.string.inventory_saved_named, updated.name))
    }

    /**
     * Passes the current archived flag, so the same call either archives or restores. In both
     * cases the entity leaves the list, because the list shows only one archive state.
     */
    fun archiveSelected() = mutate { ready ->
        val entity = ready.selected ?: return@mutate ready
        requireNotNull(api).archiveInventory(ready.workspace.id, entity, entity.archived)
        ready.copy(items = ready.items.filterNot { it.id == entity.id }, selected = null, message = if (entity.archived) "Restored" else "Archived")
    }

    fun moveSelected(destination: InventoryEntity?) = mutate { ready ->
        val selected = ready.selected ?: return@mutate ready
        // A null destination is passed through to moveInventory as is.
        val moved = requireNotNull(api).moveInventory(ready.workspace.id, selected, destination)
        ready.copy(items = ready.items.map { if (it.id == moved.id) moved else it }, selected = moved, message = "Moved")
    }

    fun adjustQuantity(next: String, reason: String) = mutate { ready ->
        val selected = ready.selected ?: return@mutate ready
        // Both the new quantity and the reason are trimmed before sending.
        val updated = requireNotNull(api).adjustQuantity(ready.workspace.id, selected, next.trim(), reason.trim())
        ready.copy(items = ready.items.map { if (it.id == updated.id) updated else it }, selected = updated, message = "Quantity updated")
    }

    /**
     * Does nothing until the entity's current tags have loaded, because setTags needs them
     * alongside the requested ids.
     */
    fun setTags(tagIds: List<String>) = mutate { ready ->
        val selected = ready.selected ?: return@mutate ready
        val current = ready.entityTags ?: return@mutate ready
        val updated = requireNotNull(api).setTags(ready.workspace.id, selected, current, tagIds)
        ready.copy(entityTags = updated, message = "Tags updated")
    }

    /**
     * Runs under mutate, so it is skipped while busy and its result is merged only into a
     * still-current state.
     */
    fun undoAction(action: InventoryAction) = mutate { ready ->
        undoActionUpdate(ready, action)
    }

    /**
     * Both custody actions share updateCustody, which re-reads the entity and custody after the
     * change.
     */
    fun acknowledgeCheckout(checkout: CheckoutSummary) =
        updateCustody(checkout) { api, ready ->
            api.acknowledgeWorkspaceCheckout(ready, checkout)
        }

    fun returnCheckout(checkout: CheckoutSummary) =
        updateCustody(checkout) { api, ready ->
            api.returnWorkspaceCheckout(ready, checkout)
        }

    /**
     * Runs the custody change, then re-reads the entity and its custody history. The result is
     * published only if the scope is current, the same entity is still selected, and the shown
     * current checkout still has the expected id.
     */
    private fun updateCustody(
        expectedCheckout: CheckoutSummary,
        mutation: suspend (BoxApi, AppState.Ready) -> Unit,
    ) = launch {
        val ready = _state.value as? AppState.Ready ?: return@launch
        val entity = ready.selected ?: return@launch
        val request = privateScope.snapshot()
        _state.value = ready.copy(busy = true, message = null)
        try {
            val client = requireNotNull(api)
            // The mutation receives the Ready state captured before busy was set.
            mutation(client, ready)
            val updatedEntity = client.inventory(ready.workspace.id, entity.id)
            val custody = client.custodyHistory(ready.workspace.id, entity.id)
            val latest = _state.value as? AppState.Ready
                ?: return@launch
            // Ignore the result if a newer request, selection or checkout has taken over.
            if (!privateScope.isCurrent(request) || latest.selected?.id != entity.id ||
                latest.custody?.currentCheckout?.checkoutId != expectedCheckout.checkoutId
            ) return@launch
            _state.value = latest.copy(
                busy = false,
                selected = updatedEntity,
                custody = custody,
                items = latest.items.map { if (it.id == updatedEntity.id) updatedEntity else it },
                message = "Custody updated",
            )
        } catch (error: Throwable) {
            fail(error, request)
        }
    }

    /**
     * Resolves a scanned QR token to a target in the current workspace and keeps it in qrTarget
     * until it is opened or dismissed.
     */
    fun resolveQrToken(token: String) = launch {
        val ready = _state.value as? AppState.Ready ?: return@launch
        val request = privateScope.snapshot()
        try {
            val target = api!!.resolveQrLabel(ready.workspace.id, token)
            val latest = _state.value as? AppState.Ready ?: return@launch
            if (!privateScope.isCurrent(request) || latest.workspace.id != ready.workspace.id) {
                return@launch
            }
            _state.value = latest.copy(
                qrTarget = target,
                message = "QR label resolved",
            )
        } catch (error: Throwable) {
            fail(error, request)
        }
    }

    fun dismissResolvedLabel() {
        val ready = _state.value as? AppState.Ready ?: return
        _state.value = ready.copy(qrTarget = null)
    }

    /**
     * Loads the resolved target, clears qrTarget and selects the entity. selectItem then loads the
     * details and publishes the selection again with them.
     */
    fun openResolvedLabel() = launch {
        val ready = _state.value as? AppState.Ready ?: return@launch
        val target = ready.qrTarget ?: return@launch
        val request = privateScope.snapshot()
        try {
            val entity = api!!.inventory(ready.workspace.id, target.id)
            val latest = _state.value as? AppState.Ready ?: return@launch
            if (!privateScope.isCurrent(request) || latest.workspace.id != ready.workspace.id) {
                return@launch
            }
            _state.value = latest.copy(qrTarget = null, selected = entity)
            selectItem(entity)
        } catch (error: Throwable) {
            fail(error, request)
        }
    }

    // Records a scan, reloads the campaign list and updates the state
    // when the result is still current.
    fun scanStocktake(campaign: StocktakeCampaign, token: String): Job = launch {
        // The captured state is used for the workspace id, and the result is merged into the
        // latest Ready.
        val previous = _state.value as? AppState.Ready ?: return@launch
        val account = privateScope.snapshot()
        _state.value = previous.copy(busy = true, message = null)
        try {
            val current = requireNotNull(api)
            // The scan is recorded first and the campaign list is then reloaded, so the counts
            // include this scan.
            current.scanStocktake(previous.workspace.id, campaign, token)
            val stocktakes = current.stocktakes(previous.workspace.id)
            val latest = _state.value as? AppState.Ready ?: return@launch
            if (privateScope.isCurrent(account) && latest.workspace.id == previous.workspace.id)
                _state.value = latest.copy(busy = false, stocktakes = stocktakes.campaigns, message = "Asset counted")
        } catch (e: Throwable) {
            fail(e, account)
        }
    }

    /**
     * Validates the input, stages and uploads any media, then starts either a video scan or an
     * assistant turn and begins polling it. Input is ignored when text is blank, there is no media
     * and the clarification location is unchanged. It is also ignored when no location is given
     * but one is required, or when a video lacks a top-level location or answers a clarification.
     */
    fun sendOrganizingRequest(
        submissionId: String,
        text: String,
        location: OrganizingLocation?,
        mediaUri: Uri?,
        mediaType: String?,
        clarificationId: String?,
    ): Job = launch {
        val ready = _state.value as? AppState.Ready ?: return@launch
        // organizingTargets must be loaded, because canSubmitWithoutLocation is read from it
        // below.
        if (!ready.canOrganize || ready.organizingTargets == null || ready.busy) return@launch
        val trimmed = text.trim()
        // Only a failed turn that asked for clarification can be continued.
        val clarificationTurn = ready.assistantTurn?.takeIf {
            it.id == clarificationId &&
                it.state == "failed" &&
                it.errorCode == "assistant_needs_clarification"
        }
        // For a clarification, choosing a different location counts as input on its own, even with
        // empty text and no media.
        val locationChanged = clarificationTurn != null && clarificationTurn.selectedLocationId != location?.id
        if (trimmed.isEmpty() && mediaUri == null && !locationChanged) return@launch
        if (location == null && !ready.organizingTargets.canSubmitWithoutLocation) return@launch
        val isVideo = mediaType?.startsWith("video/") == true
        // Videos are only accepted for a top-level location and never as a clarification.
        if (isVideo && (location == null || location.parentId != null || clarificationTurn != null)) return@launch

        val snapshot = privateScope.snapshot()
        // Clears the progress of any earlier upload before this one reports progress.
        _state.value = ready.copy(organizingUpload = null, busy = true, message = null)
        try {
            val api = requireNotNull(api)
            val workspaceId = ready.workspace.id
            // Draft equality decides reuse. Sending the same text, location, media and
            // clarification again matches the pending submission.
            val draft = AssistantDraft(workspaceId, trimmed, location?.id, mediaUri, mediaType, clarificationTurn?.id)
            // Resending the same draft reuses the pending submission and its uploaded media.
            val submission = assistantSubmission?.takeIf { it.draft == draft }
                ?: AssistantSubmission(draft).also {
                    // The previous submission's staged file is released before it is replaced.
                    assistantSubmission?.releaseStagedFile()
                    assistantSubmission = it
                }

            // A media id from an earlier successful upload skips staging and upload entirely on a
            // resend.
            val mediaId = submission.mediaId ?: if (mediaUri != null && mediaType != null) {
                val application = getApplication<Application>()
                // A staged copy is reused only if its file still exists on disk; otherwise the
                // media is staged again.
                val stagedMedia = submission.stagedMedia?.takeIf { it.file.isFile } ?: run {
                    var staged: StagedOrganizingMedia? = null
                    try {
                        // Staging reads from the content URI on the IO dispatcher, off the main
                        // thread.
                        withContext(Dispatchers.IO) {
                            staged = stageOrganizingMedia(application, mediaUri, mediaType)
                        }
                        // On a reset during staging this returns early, and the finally block
                        // deletes the new copy because the submission did not keep it.
                        if (!privateScope.isCurrent(snapshot)) return@launch
                        // Each new staging gets a new upload id, while a reused staged copy keeps
                        // its existing id.
                        submission.uploadId = UUID.randomUUID().toString()
                        submission.stagedMedia = checkNotNull(staged)
                        staged!!
                    } finally {
                        // Drop the staged copy unless the submission kept it.
                        if (submission.stagedMedia !== staged) {
                            staged?.file?.delete()
                        }
                    }
                }
                // Upload progress is reported with this request's snapshot, so progress from a
                // stale request can be filtered out.
                api.upload(
                    workspaceId,
                    stagedMedia.file,
                    stagedMedia.mediaType,
                    submission.uploadId,
                ) { sent: Long, total: Long ->
                    reportOrganizingProgress(this@AppViewModel, snapshot, sent, total)
                }.id
            } else {
                null
            }

            // The media id replaces the staged copy, so the file is released once the id is
            // stored.
            if (!privateScope.isCurrent(snapshot)) return@launch
            submission.mediaId = mediaId
            submission.releaseStagedFile()
            (_state.value as? AppState.Ready)?.let {
                _state.value = it.copy(organizingUpload = null)
            }

            // Videos go through the scan pipeline; all other requests become assistant turns.
            if (isVideo) {
                val scan = api.createScan(workspaceId, location?.id)
                if (trimmed.isNotEmpty()) {
                    api.addScanInput(workspaceId, scan.id, "text", trimmed)
                }
                api.addScanInput(workspaceId, scan.id, "video", mediaId = requireNotNull(mediaId))
                val submitted = api.submitScan(workspaceId, scan.id)
                val current = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(snapshot)) return@launch
                assistantPoll?.cancel()
                planPoll?.cancel()
                // Clears the assistant state and retry data so scan polling owns the organizing
                // panel.
                scanRetry = null
                assistantSubmission = null
                _state.value = current.copy(
                    scan = submitted,
                    assistantMessages = emptyList(),
                    assistantTurn = null,
                    acceptedOrganizingSubmission = submissionId,
                    aiPlan = null,
                    planReadFailed = false,
                    busy = false,
                )
                pollScan(submitted.id, workspaceId)
            } else {
                // A media type that assistantMediaKind does not map is uploaded but not attached
                // to the turn.
                val mediaKind = mediaType?.let { BoxApi.assistantMediaKind(it) }
                val newMedia = if (mediaId != null && mediaKind != null) {
                    listOf(AssistantMediaRequest(mediaId, mediaKind))
                } else {
                    emptyList()
                }
                // Combines the clarification's earlier user text with the new text. For example,
                // "kitchen items" and "top shelf" become "kitchen items\ntop shelf". When both are
                // blank the text is null.
                val requestText = listOfNotNull(
                    clarificationTurn?.takeIf { it.hasUserText }?.userMessage?.text,
                    trimmed.takeIf { !it.isBlank() },
                ).joinToString("\n").takeIf { !it.isBlank() }
                // Media from the turn being clarified is resent together with any newly uploaded
                // media.
                val request = CreateAssistantTurnRequest(
                    submission.turnKey,
                    requestText,
                    (clarificationTurn?.media ?: emptyList()) + newMedia,
                    location?.id,
                )
                // A clarification at the same location continues its session; otherwise a new one starts.
                val continuing = clarificationTurn != null && !locationChanged
                // A clarification at the same location continues the existing session, while a
                // fresh request or a changed location starts a new one. The fallback text
                // "Organizing" is passed when there is no text.
                val turn = if (continuing) {
                    api.createAssistantTurn(workspaceId, clarificationTurn!!.sessionId, request)
                } else {
                    api.startAssistantSession(workspaceId, submission.sessionKey, requestText ?: "Organizing", request)
                }
                val current = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(snapshot)) return@launch
                assistantSubmission = null
                scanPoll?.cancel()
                planPoll?.cancel()
                // Earlier messages come from the state captured at the start, and only when the
                // session continues.
                val previousMessages = if (continuing) ready.assistantMessages else emptyList()
                _state.value = current.copy(
                    scan = null,
                    assistantMessages = previousMessages + listOf(turn.userMessage) + listOfNotNull(turn.assistantMessage),
                    assistantTurn = turn,
                    acceptedOrganizingSubmission = submissionId,
                    aiPlan = null,
                    planReadFailed = false,
                    busy = false,
                )
                pollAssistantTurn(workspaceId, turn.sessionId, turn.id)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures keep assistantSubmission, so resending the same draft reuses its staged
            // file and upload id.
            fail(e, snapshot)
        }
    }

    /**
     * Frees pending media only while no request is running, so an in-flight submission keeps its
     * file.
     */
    fun discardOrganizingMedia() {
        val current = _state.value as? AppState.Ready ?: return
        if (!current.busy) {
            assistantSubmission?.releaseStagedFile()
            assistantSubmission = null
        }
    }

    /**
     * Polls every two seconds for at most 90 reads, about three minutes. It stops when the turn
     * reaches a final state, on a read error, or when the scope, workspace or shown turn changes.
     */
    private fun pollAssistantTurn(workspaceId: String, sessionId: String, turnId: String) {
        assistantPoll?.cancel()
        val snapshot = privateScope.snapshot()
        assistantPoll = viewModelScope.launch {
            // Poll every two seconds until the turn reaches a final state or the attempts run out.
            repeat(90) {
                delay(2_000)
                val current = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(snapshot) || current.workspace.id != workspaceId || current.assistantTurn?.id != turnId) return@launch
                // A read failure ends polling. reportPollFailure signs out on 401 and otherwise
                // shows the error only if the same turn is still shown.
                val turn = runCatching { api!!.assistantTurn(workspaceId, sessionId, turnId) }.getOrElse { caught ->
                    reportPollFailure(caught, snapshot) { ready ->
                        ready.assistantTurn?.id == turnId
                    }
                    return@launch
                }
                val latest = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(snapshot) || latest.workspace.id != workspaceId || latest.assistantTurn?.id != turnId) return@launch
                // associateBy keeps the last entry per id, so the freshly read messages replace
                // older copies before the list is reordered by ordinal.
                val updated = (latest.assistantMessages + turn.userMessage + listOfNotNull(turn.assistantMessage))
                    .associateBy { it.id }
                    .values
                    .sortedWith(AssistantMessageOrdinalComparator())
                _state.value = latest.copy(assistantTurn = turn, assistantMessages = updated)
                // Once the turn is final, supporting data is refreshed; only a completed turn also
                // loads its plan.
                if (turn.state in listOf("completed", "no_op", "failed", "cancelled")) {
                    if (turn.state == "completed") loadPlanForTurn(workspaceId, turn.id)
                    refreshSupporting()
                    return@launch
                }
            }
        }
    }

    /**
     * Retries a plan read that previously gave up, and only while nothing else is busy.
     */
    fun retryOrganizingPlanRead() {
        val current = _state.value as? AppState.Ready ?: return
        val turn = current.assistantTurn ?: return
        if (!current.planReadFailed || current.busy) return
        _state.value = current.copy(planReadFailed = false)
        loadPlanForTurn(current.workspace.id, turn.id)
    }

    /**
     * Tries up to four reads (attempts 0 through 3), waiting 500, 1800 and 5000 ms after each of
     * the first three failures. A 404 stops silently because the turn has no plan. A 401 signs
     * out. A non-retryable error, or a failure on the last attempt, sets planReadFailed so the
     * user can retry.
     */
    private fun loadPlanForTurn(workspaceId: String, turnId: String) {
        planPoll?.cancel()
        val snapshot = privateScope.snapshot()
        val client = requireNotNull(api)
        planPoll = viewModelScope.launch {
            // Backoff between retries of a failed plan read; one more attempt than delays.
            val delays = listOf(500L, 1_800L, 5_000L)
            for (attempt in 0..delays.size) {
                val ready = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(snapshot) || ready.workspace.id != workspaceId || ready.assistantTurn?.id != turnId) return@launch
                try {
                    val plan = client.planForTurn(workspaceId, turnId)
                    val latest = _state.value as? AppState.Ready ?: return@launch
                    if (!privateScope.isCurrent(snapshot) || latest.workspace.id != workspaceId || latest.assistantTurn?.id != turnId) return@launch
                    _state.value = latest.copy(aiPlan = plan, planReadFailed = false)
                    // Plans that are still moving are handed to pollPlan, which takes over
                    // planPoll, so this loop returns straight after.
                    if (plan.state in listOf("ready", "confirmed", "executing")) pollPlan(workspaceId, turnId)
                    return@launch
                } catch (caught: CancellationException) {
                    throw caught
                } catch (caught: Exception) {
                    val current = _state.value as? AppState.Ready ?: return@launch
                    if (!privateScope.isCurrent(snapshot) || current.workspace.id != workspaceId || current.assistantTurn?.id != turnId) return@launch
                    when {
                        caught is ApiException && caught.status == 404 -> return@launch
                        caught is ApiException && caught.status == 401 -> {
                            fail(caught, snapshot)
                            return@launch
                        }
                        attempt == delays.size || !caught.isRetryableOrganizingRead() -> {
                            _state.value = current.copy(planReadFailed = true)
                            return@launch
                        }
                    }
                }
                // Reached only after a retryable failure with attempts left, because every other
                // outcome returns above.
                delay(delays[attempt])
            }
        }
    }

    /**
     * Confirms a plan that awaits confirmation, then polls its execution. Retries of the same plan
     * version reuse one idempotency key. An ambiguous failure (retryable, 409 or 410) re-reads the
     * plan. If the plan has moved on, the new state is adopted instead of showing an error. For
     * example, a 503 after the server already confirmed returns "confirmed" and starts polling.
     */
    fun confirmPlan() = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val plan = current.aiPlan ?: return@launch
        if (plan.state != "pending_confirmation" || current.busy) return@launch
        val scope = privateScope.snapshot()
        val workspaceId = current.workspace.id
        val api = requireNotNull(this@AppViewModel.api)
        val key = PlanReviewKey(workspaceId, plan.id, plan.version)
        // The same key is reused for retries of this plan version so the server can deduplicate them.
        val idempotencyKey = confirmationKeys.getOrPut(key) { UUID.randomUUID().toString() }
        _state.value = current.copy(busy = true, message = null)
        try {
            val result = api.confirmAndExecutePlan(workspaceId, plan, idempotencyKey)
            // A result for a different plan is treated as an I/O failure, which makes it eligible
            // for the recovery read below.
            if (result.planId != plan.id) throw IOException("Invalid plan execution response")
            val updated = _state.value as? AppState.Ready ?: return@launch
            if (!privateScope.isCurrent(scope) || updated.workspace.id != workspaceId || updated.aiPlan?.id != plan.id) return@launch
            confirmationKeys.remove(key)
            // The local plan takes the state reported by the server before polling resumes.
            _state.value = updated.copy(aiPlan = plan.copy(state = result.state), busy = false)
            pollPlan(workspaceId, plan.sourceTurnId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!privateScope.isCurrent(scope)) return@launch
            // The confirmation may have reached the server; re-read the plan to find out.
            val ambiguousFailure = error.isRetryableOrganizingRead() ||
                ((error as? ApiException)?.status in listOf(409, 410))
            // Non-ambiguous errors are reported directly and the key stays stored for a manual
            // retry.
            if (!ambiguousFailure) return@launch fail(error, scope)
            try {
                val recovered = api.planForTurn(workspaceId, plan.sourceTurnId)
                val updated = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(scope) || updated.workspace.id != workspaceId || updated.aiPlan?.id != plan.id) return@launch
                // If the re-read shows the same plan with unchanged state and version, the
                // confirmation evidently did not apply, so the original error is shown.
                if (recovered.id != plan.id || (recovered.state == plan.state && recovered.version == plan.version)) return@launch fail(error, scope)
                confirmationKeys.remove(key)
                _state.value = updated.copy(aiPlan = recovered, busy = false)
                if (recovered.state in listOf("ready", "confirmed", "executing", "executed")) {
                    pollPlan(workspaceId, plan.sourceTurnId)
                }
            } catch (recoveryError: CancellationException) {
                throw recoveryError
            } catch (recoveryError: Exception) {
                // A 401 on the recovery read signs out; any other recovery error shows the
                // original confirmation error.
                if (recoveryError is ApiException && recoveryError.status == 401) return@launch fail(recoveryError, scope)
                fail(error, scope)
            }
        }
    }

    /**
     * Rejects a plan awaiting confirmation and replaces it with the plan the server returns.
     */
    fun rejectPlan() = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val plan = current.aiPlan ?: return@launch
        if (plan.state != "pending_confirmation" || current.busy) return@launch
        val scope = privateScope.snapshot()
        _state.value = current.copy(busy = true)
        // runCatching also catches cancellation, which fail ignores.
        runCatching {
            api!!.rejectPlan(current.workspace.id, plan)
        }.onSuccess {
            val updated = _state.value as? AppState.Ready ?: return@launch
            if (!privateScope.isCurrent(scope) || updated.workspace.id != current.workspace.id || updated.aiPlan?.id != plan.id) return@launch
            _state.value = updated.copy(aiPlan = it, busy = false)
        }.onFailure { fail(it, scope) }
    }

    // Polls the plan every two seconds, at most 60 times, until it reaches a final state
    // or the workspace, plan or request scope changes.
    private fun pollPlan(workspaceId: String, sourceTurn: String) {
        planPoll?.cancel()
        val pollScope = privateScope.snapshot()
        planPoll = viewModelScope.launch {
            // 60 reads two seconds apart, about two minutes.
            repeat(60) {
                delay(2_000)
                val ready = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(pollScope) || ready.workspace.id != workspaceId || ready.aiPlan?.sourceTurnId != sourceTurn) return@launch
                val read = runCatching { api!!.planForTurn(workspaceId, sourceTurn) }
                read.exceptionOrNull()?.let { error ->
                    if (error.isRetryableOrganizingRead()) return@repeat
                    reportPollFailure(error, pollScope) { it.aiPlan?.sourceTurnId == sourceTurn }
                    return@launch
                }
                val plan = read.getOrThrow()
                val current = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(pollScope) || current.workspace.id != workspaceId || current.aiPlan?.sourceTurnId != sourceTurn) return@launch
                _state.value = current.copy(aiPlan = plan)
                // Final plan states can change inventory and locations, so the list, supporting
                // data and targets are reloaded.
                if (plan.state in listOf("executed", "rejected", "expired", "conflicted", "failed", "cancelled")) {
                    refreshInventory()
                    refreshSupporting()
                    refreshOrganizingTargets()
                    return@launch
                }
            }
        }
    }

    /**
     * Resubmits a failed scan that the server marked retryable, while nothing else is busy.
     */
    fun retryScan() = launch {
        val ready = _state.value as? AppState.Ready ?: return@launch
        val scan = ready.scan ?: return@launch
        if (ready.busy || scan.status != "failed" || scan.error?.retryable != true) return@launch
        val scope = privateScope.snapshot()
        // Reuse the same idempotency key while retrying the same scan.
        val key = scanRetry?.takeIf { it.first == scan.id }?.second ?: UUID.randomUUID().toString()
        scanRetry = scan.id to key
        _state.value = ready.copy(busy = true)
        try {
            val replacement = requireNotNull(api).submitScan(ready.workspace.id, scan.id, key)
            val current = _state.value as? AppState.Ready ?: return@launch
            if (!privateScope.isCurrent(scope)) return@launch
            // The key is cleared only after a successful resubmission.
            scanRetry = null
            _state.value = current.copy(scan = replacement, busy = false)
            pollScan(replacement.id, ready.workspace.id)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            fail(cause, scope)
        }
    }

    // Polls the scan every two seconds, at most 90 times, until it completes or fails.
    private fun pollScan(scanId: String, workspaceId: String) {
        // Cancels any earlier scan poll, so only one scan is followed at a time.
        scanPoll?.cancel()
        val initialScope = privateScope.snapshot()
        scanPoll = viewModelScope.launch {
            repeat(90) {
                delay(2_000)
                val active = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(initialScope) || active.workspace.id != workspaceId || active.scan?.id != scanId) return@launch
                val scan = try {
                    api!!.scan(workspaceId, scanId)
                } catch (error: Throwable) {
                    // Any read error ends polling, and it is shown only if the same scan is still
                    // displayed.
                    reportPollFailure(error, initialScope) { it.scan?.id == scanId }
                    return@launch
                }
                val current = _state.value as? AppState.Ready ?: return@launch
                if (!privateScope.isCurrent(initialScope) || current.workspace.id != workspaceId || current.scan?.id != scanId) return@launch
                _state.value = current.copy(scan = scan)
                // A completed scan may have changed inventory and locations; a failed one
                // refreshes only supporting data.
                if (scan.status == "completed" || scan.status == "failed") {
                    if (scan.status == "completed") {
                        refreshInventory()
                        refreshOrganizingTargets()
                    }
                    refreshSupporting()
                    return@launch
                }
            }
        }
    }

    /**
     * Reopens a past organizing activity in the organizing panel. A spatial video loads its scan
     * and polls while it is processing. A conversation loads the session's messages, polls a
     * queued or processing latest turn, and loads the plan of a completed one.
     */
    fun openOrganizingActivity(activity: OrganizingActivity) = launch {
        val ready = _state.value as? AppState.Ready ?: return@launch
        val client = api ?: return@launch
        if (!ready.canOrganize || ready.busy) return@launch
        val initialScope = privateScope.snapshot()
        val workspaceId = ready.workspace.id
        _state.value = ready.copy(busy = true, message = null)
        try {
            when (activity.kind) {
                "spatial_video" -> {
                    val scan = client.scan(workspaceId, activity.id)
                    val current = _state.value as? AppState.Ready ?: return@launch
                    if (!privateScope.isCurrent(initialScope)) return@launch
                    assistantPoll?.cancel()
                    planPoll?.cancel()
                    _state.value = current.copy(scan = scan, assistantTurn = null, assistantMessages = emptyList(), aiPlan = null, planReadFailed = false, busy = false)
                    // Scans in any other status are shown as they are, without polling.
                    if (scan.status == "processing") pollScan(scan.id, workspaceId)
                }
                "conversation" -> {
                    val session = client.assistantSession(workspaceId, activity.id)
                    val latestTurn = session.latestTurn
                    val current = _state.value as? AppState.Ready ?: return@launch
                    if (!privateScope.isCurrent(initialScope)) return@launch
                    scanPoll?.cancel()
                    assistantPoll?.cancel()
                    planPoll?.cancel()
                    _state.value = current.copy(
                        scan = null,
                        assistantTurn = latestTurn,
                        assistantMessages = session.messages,
                        aiPlan = null,
                        planReadFailed = false,
                        busy = false,
                    )
                    // Queued and processing turns are the ones still changing, so only those are
                    // polled.
                    if (latestTurn != null && latestTurn.state in listOf("queued", "processing")) {
                        pollAssistantTurn(workspaceId, session.id, latestTurn.id)
                    }
                    if (latestTurn?.state == "completed") {
                        loadPlanForTurn(workspaceId, latestTurn.id)
                    }
                }
                else -> {
                    // Ignore any unsupported activity kind.
                    _state.value = ready.copy(busy = false)
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fail(error, initialScope)
        }
    }

    /**
     * Reloads activities, notifications with the unread count, and stocktakes. Each read falls
     * back to the values already shown on any non-401 error, while a 401 propagates to fail and
     * signs out.
     */
    fun refreshSupporting(): Job = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val scope = privateScope.snapshot()
        val workspaceId = current.workspace.id
        try {
            val activities = retainUnlessUnauthorized(current.activities) {
                api.fetchActivities(workspaceId)
            }
            // Notifications and the unread count fall back together, so they stay consistent with
            // each other.
            val notifications = retainUnlessUnauthorized(
                NotificationEnvelope(current.notifications, current.unreadCount)
            ) {
                api.fetchNotifications(workspaceId)
            }
            // Stocktakes only exist for team workspaces
            val stocktakes = if (current.workspace.mode != "team") emptyList()
                else retainUnlessUnauthorized(current.stocktakes) { api.fetchStocktakes(workspaceId) }
            val latest = _state.value as? AppState.Ready ?: return@launch
            // Drop results that belong to an outdated session or a different workspace
            if (!privateScope.isCurrent(scope) || latest.workspace.id != workspaceId) return@launch
            _state.value = latest.copy(
                activities = activities,
                notifications = notifications.notifications,
                unreadCount = notifications.unreadCount,
                stocktakes = stocktakes
            )
        } catch (error: Throwable) {
            fail(error, scope)
        }
    }

    /**
     * After the server call, the notification is marked locally with readAt set to "read". The
     * unread count is lowered by one only if the passed notification was unread, and never below
     * zero. For example, a count of 0 with a stale unread notification stays 0.
     */
    fun markNotificationRead(notification: ProductNotification): Job = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val scope = privateScope.snapshot()
        try {
            api!!.markNotificationRead(current.workspace.id, notification.id)
            val latest = _state.value as? AppState.Ready ?: return@launch
            if (!privateScope.isCurrent(scope) || latest.workspace.id != current.workspace.id) return@launch
            val nextNotifications = latest.notifications.map {
                if (it.id == notification.id) it.copy(readAt = "read") else it
            }
            val unread = (latest.unreadCount - if (notification.readAt == null) 1 else 0)
                .coerceAtLeast(0)
            _state.value = latest.copy(
                notifications = nextNotifications,
                unreadCount = unread
            )
        } catch (error: Throwable) {
            fail(error, scope)
        }
    }

    /**
     * Sends the trimmed name and replaces the user in Ready with the server's copy.
     */
    fun updateDisplayName(name: String): Job = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        val scope = privateScope.snapshot()
        try {
            val updated = api!!.updateDisplayName(name.trim())
            val latest = _state.value as? AppState.Ready ?: return@launch
            if (!privateScope.isCurrent(scope) || latest.workspace.id != current.workspace.id) return@launch
            _state.value = latest.copy(user = updated, message = "Account updated")
        } catch (error: Throwable) {
            fail(error, scope)
        }
    }

    /**
     * Ends the session on the server, then clears it locally and shows the sign-in screen.
     */
    fun logout(): Job = launch {
        api?.logout()
        signedOut()
    }

    /**
     * Origin of the active client without a trailing slash, or null when no server is configured.
     */
    fun accountOrigin(): String? = api?.origin?.toString()?.trimEnd('/')

    /**
     * Refreshes the user in any state that holds one, and only if the account id matches. A 401
     * signs out, and I/O errors are ignored so the current profile stays visible.
     */
    fun refreshAccountProfile() = launch {
        val client = api ?: return@launch
        val generation = privateScope.snapshot()
        try {
            val user = client.me()
            if (!privateScope.isCurrent(generation)) return@launch
            _state.value = when (val state = _state.value) {
                is AppState.Ready ->
                    if (state.user.id == user.id) state.copy(user = user) else state
                is AppState.WorkspaceChoice ->
                    if (state.user.id == user.id) state.copy(user = user) else state
                is AppState.WorkspaceUnavailable ->
                    if (state.user.id == user.id) state.copy(user = user) else state
                else -> state
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: ApiException) {
            if (error.status == 401) fail(error, generation)
        } catch (_: IOException) {
        }
    }

    /**
     * Only Ready carries a message, so other states are left unchanged.
     */
    fun clearMessage() {
        val current = _state.value as? AppState.Ready ?: return
        _state.value = current.copy(message = null)
    }

    /**
     * Unlike fail, this only shows a message, even for a 401.
     */
    fun deviceWorkflowFailed(error: Throwable) {
        message(error)
    }

    /**
     * Runs one entity change at a time, skipping while busy. The state returned by the block is
     * merged into the latest state. Items are taken from the block only if it built a new list
     * (reference check). Selection, tags, history and undo eligibility are taken only if the same
     * entity is still selected and the block changed them. For example, if the user selected
     * another entity during the call, that selection and its details stay.
     */
    private fun mutate(
        block: suspend (AppState.Ready) -> AppState.Ready,
    ) = launch {
        val current = _state.value as? AppState.Ready ?: return@launch
        if (current.busy) return@launch
        val generation = privateScope.snapshot()
        _state.value = current.copy(busy = true)
        try {
            val updated = block(current)
            val latest = _state.value as? AppState.Ready ?: return@launch
            if (!privateScope.isCurrent(generation) || latest.workspace.id != current.workspace.id) {
                return@launch
            }
            // Compares ids of the selection before and after the call; both null also counts as
            // the same.
            val reconcile = latest.selected?.id == current.selected?.id
            // busy is always cleared here and the block's message replaces the current one.
            _state.value = latest.copy(
                items = if (current.items === updated.items) latest.items else updated.items,
                selected = if (reconcile && current.selected != updated.selected) {
                    updated.selected
                } else {
                    latest.selected
                },
                entityTags = if (reconcile && current.entityTags != updated.entityTags) {
                    updated.entityTags
                } else {
                    latest.entityTags
                },
                history = if (reconcile && current.history != updated.history) {
                    updated.history
                } else {
                    latest.history
                },
                undoEligibility = if (reconcile && current.undoEligibility != updated.undoEligibility) {
                    updated.undoEligibility
                } else {
                    latest.undoEligibility
                },
                busy = false,
                message = updated.message,
            )
        } catch (error: Throwable) {
            // Errors, including stale ones that fail ignores, go through fail with this snapshot.
            fail(error, generation)
        }
    }

    /**
     * Starts work in viewModelScope, so these jobs are cancelled when the ViewModel is cleared.
     */
    private fun launch(block: suspend () -> Unit) = viewModelScope.launch { block() }

    /**
     * Returns the fallback on any failure except an ApiException with status 401 and cancellation,
     * which both propagate. This lets optional reads degrade without hiding an expired session.
     */
    private suspend fun <T> retainUnlessUnauthorized(fallback: T, block: suspend () -> T): T {
        return try {
            block()
        } catch (error: ApiException) {
            if (error.status == 401) throw error
            fallback
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            fallback
        }
    }

    /**
     * Reports a failed poll read: it stays silent for cancellation or a stale scope and signs out
     * on 401. Otherwise it shows the error only if shouldReport confirms the same turn, plan or
     * scan is still displayed.
     */
    private fun reportPollFailure(
        error: Throwable,
        generation: Long,
        shouldReport: (AppState.Ready) -> Boolean,
    ) {
        if (error is CancellationException || !privateScope.isCurrent(generation)) return
        if (error is ApiException && error.status == 401) {
            fail(error, generation)
            return
        }
        val current = _state.value as? AppState.Ready ?: return
        if (shouldReport(current)) message(error)
    }

    /**
     * Central error handler. A null generation skips the staleness check. Cancellation is ignored.
     * A 401 resets work, clears the session and signs out. Other errors only update a Ready state,
     * clearing loading and busy; in other states they are dropped.
     */
    internal fun fail(error: Throwable, generation: Long? = null) {
        if (generation != null && !privateScope.isCurrent(generation)) return
        if (error is CancellationException) return
        if (error is ApiException && error.status == 401) {
            resetPrivateWork()
            api?.clearSession()
            _state.value = AppState.SignedOut(requireNotNull(serverOriginStore.load()))
            return
        }
        val current = _state.value
        if (current is AppState.Ready) {
            _state.value = current.copy(
                loading = false,
                busy = false,
                message = error.userMessage(),
            )
        }
    }

    /**
     * Shows the error text without touching busy or loading, and only in Ready.
     */
    private fun message(error: Throwable) {
        val current = _state.value
        if (current is AppState.Ready) _state.value = current.copy(message = error.userMessage())
    }

    /**
     * Error codes are checked before statuses. For example, a 409 with code
     * "account_link_required" gets the link text rather than the conflict text. Other API errors
     * show the server's message.
     */
    private fun Throwable.userMessage(): String = when {
        this is ApiException && code == "contact_verification_required" ->
            getApplication<Application>().getString(R.string.contact_verification_needed)
        this is ApiException && code == "account_link_required" ->
            "Link this login to your existing Box AI account on the web, then try again."
        this is ApiException && status == 403 -> "You do not have permission for that action."
        this is ApiException && status == 409 -> "This record changed. Refresh and try again."
        this is ApiException -> message!!
        else -> message ?: "The request could not be completed."
    }

    /**
     * Invalidates the scope first so any coroutine that resumes sees stale results. It bumps the
     * inventory generation so pending list loads are dropped, then cancels jobs, releases staged
     * media and forgets idempotency keys.
     */
    private fun resetPrivateWork() {
        privateScope.invalidate()
        inventoryGeneration++
        searchJob?.cancel()
        targetsJob?.cancel()
        scanRetry = null
        assistantSubmission?.releaseStagedFile()
        assistantSubmission = null
        confirmationKeys.clear()
        scanPoll?.cancel()
        assistantPoll?.cancel()
        planPoll?.cancel()
    }

    override fun onCleared() {
        // viewModelScope cancels the jobs, but the staged file on disk has to be deleted here.
        assistantSubmission?.releaseStagedFile()
        super.onCleared()
    }
}

/**
 * Two-phase search: keyword results are published first with semanticLoading set, then a semantic
 * search is scheduled and polled. Keyword failure marks the search failed and skips the semantic
 * pass. A semantic failure keeps the keyword results and sets semanticUnavailable. A 401 in either
 * phase signs out.
 */
internal suspend fun submitSearch(
    api: BoxApi,
    workspaceId: String,
    query: String,
    includeArchived: Boolean,
    model: AppViewModel,
    workspaceScope: Long
) {
    val keywordResults = try {
        api.searchInventory(workspaceId, query, includeArchived).results
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (error is ApiException && error.status == 401) {
            model.fail(error, workspaceScope)
            return
        }
        model.updateSearch(workspaceId, workspaceScope) { it.searchFailed() }
        return
    }
    model.updateSearch(workspaceId, workspaceScope) { it.searchWithResults(keywordResults) }
    try {
        val semanticRequest = api.scheduleSemanticSearch(workspaceId, query, includeArchived)
        val requestId = semanticRequest.semanticRequestId
        // No request id means no semantic pass; it ends without marking semantic search
        // unavailable.
        if (requestId == null) {
            model.updateSearch(workspaceId, workspaceScope) { it.searchSemanticEnded() }
            return
        }
        var semanticPoll = api.semanticSearch(workspaceId, requestId)
        // Poll the semantic search every two seconds, at most 15 times.
        repeat(15) { attempt ->
            when (semanticPoll.status) {
                "complete" -> {
                    model.updateSearch(workspaceId, workspaceScope) { search ->
                        search.searchComplete(keywordResults, semanticPoll)
                    }
                    return
                }
                "failed" -> {
                    model.updateSearch(workspaceId, workspaceScope) { it.searchSemanticFailed() }
                    return
                }
                "queued", "processing" -> Unit
                else -> {
                    // An unknown status ends the semantic pass without setting semanticUnavailable.
                    model.updateSearch(workspaceId, workspaceScope) { it.searchSemanticEnded() }
                    return
                }
            }
            // Counting the first read, at most 15 statuses are checked with 14 waits of two
            // seconds, about 28 seconds. A status still pending at the last check is treated as
            // failed.
            if (attempt == 14) {
                model.updateSearch(workspaceId, workspaceScope) { it.searchSemanticFailed() }
                return
            }
            kotlinx.coroutines.delay(2_000)
            semanticPoll = api.semanticSearch(workspaceId, requestId)
        }
        model.updateSearch(workspaceId, workspaceScope) { it.searchSemanticEnded() }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (error is ApiException && error.status == 401) {
            model.fail(error, workspaceScope)
            return
        }
        model.updateSearch(workspaceId, workspaceScope) { it.searchSemanticFailed() }
    }
}

/**
 * Applies a search update only if the scope is current and the same workspace is shown; otherwise
 * the result is dropped.
 */
private fun AppViewModel.updateSearch(workspaceId: String, workspaceScope: Long, update: (InventorySearch) -> InventorySearch) {
    val ready = _state.value as? AppState.Ready ?: return
    if (!privateScope.isCurrent(workspaceScope) || ready.workspace.id != workspaceId) return
    _state.value = ready.copy(search = update(ready.search))
}

private fun InventorySearch.searchFailed() = copy(loading = false, error = true)

/**
 * Shows keyword hits immediately while the semantic pass is still loading.
 */
private fun InventorySearch.searchWithResults(results: List<InventorySearchHit>) = copy(
    loading = false,
    results = results,
    searched = true,
    semanticLoading = true
)

private fun InventorySearch.searchSemanticEnded() = copy(semanticLoading = false)

private fun InventorySearch.searchSemanticFailed() = copy(semanticLoading = false, semanticUnavailable = true)

/**
 * Keyword hits come first. distinctBy on canonicalEntityId keeps the keyword hit when both passes
 * find the same entity.
 */
private fun InventorySearch.searchComplete(
    exactResults: List<InventorySearchHit>,
    semantic: SemanticSearchResponse
) = copy(
    semanticLoading = false,
    results = (exactResults + semantic.results).distinctBy { it.canonicalEntityId }
)

/**
 * Undoes an action only when its eligibility entry says eligible; otherwise it returns the state
 * unchanged. The restored entity replaces its list copy and becomes the selection. Eligibility is
 * cleared because the undone action's checks no longer hold.
 */
internal suspend fun AppViewModel.undoActionUpdate(
    ready: AppState.Ready,
    action: InventoryAction
): AppState.Ready {
    if (ready.undoEligibility[action.id]?.eligible != true) return ready
    val item = api!!.undoAction(ready.workspace.id, action.id)
    val items = ready.items.map { existing -> if (existing.id == item.id) item else existing }
    return ready.copy(
        items = items,
        selected = item,
        undoEligibility = emptyMap(),
        message = "Change undone"
    )
}
