// Stand-in (test double) for the app's server and its sign-in service: the in-memory data, the
// knobs tests turn, and the seeding functions. Not the real server; see README.md, Stand-ins.
package standin

import java.math.BigDecimal
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Headers
import okhttp3.HttpUrl

// ---- wire plumbing -------------------------------------------------------------------------

/** A failure answered with [status]; the body shape depends on the route (see [Fail.resp]). */
class Fail(val status: Int, val code: String, message: String = code) : Exception(message) {
    fun resp(path: String): Resp = when {
        path.startsWith("/api/v1/") -> ok(j("error" to j("code" to code, "message" to message)), status)
        path.startsWith("/oidc/") -> ok(j("error" to code, "error_description" to message), status)
        else -> ok(j("code" to code, "message" to message), status)
    }
}

class Resp(val status: Int, val body: ByteArray = ByteArray(0), val type: String? = null, val headers: List<Pair<String, String>> = emptyList())

fun ok(body: JsonElement, status: Int = 200, headers: List<Pair<String, String>> = emptyList()) =
    Resp(status, body.toString().encodeToByteArray(), "application/json", headers)

fun noContent() = Resp(204)
fun redirect(location: String, headers: List<Pair<String, String>> = emptyList()) = Resp(303, headers = headers + ("Location" to location))

class Req(val method: String, val url: HttpUrl, val headers: Headers, val body: ByteArray) {
    val path: String = url.encodedPath
    val segs: List<String> = url.pathSegments.filter { it.isNotEmpty() }
    fun q(name: String): String? = url.queryParameter(name)
    fun header(name: String): String? = headers[name]
    fun cookie(name: String): String? = headers.values("Cookie").flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
    val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)
    val jsonOrNull: JsonElement? by lazy {
        if (header("Content-Type")?.contains("json") != true) null else runCatching { Json.parseToJsonElement(body.decodeToString()) }.getOrNull()
    }
    val json: JsonObject get() = jsonOrNull as? JsonObject ?: throw Fail(400, "invalid_json", "The body is not a JSON object.")
    val form: Map<String, String> by lazy {
        body.decodeToString().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }

    /** Captures of '*' when [method] and the path (after [prefix]) fit [pattern], else null. */
    fun match(method: String, pattern: String, prefix: Int): List<String>? {
        if (method != this.method) return null
        val parts = pattern.split('/')
        if (segs.size != prefix + parts.size) return null
        val captures = mutableListOf<String>()
        parts.forEachIndexed { i, p -> val s = segs[prefix + i]; if (p == "*") captures += s else if (p != s) return null }
        return captures
    }

    /** Runs [block] with the '*' captures when the request is [method] /api/v1/[pattern]. */
    inline fun on(method: String, pattern: String, block: (List<String>) -> Unit) { match(method, pattern, 2)?.let(block) }
    /** The same for a pattern from the root, for the identity routes. */
    inline fun at(method: String, pattern: String, block: (List<String>) -> Unit) { match(method, pattern, 0)?.let(block) }
}

/** Builds a JSON object; pairs whose value is null are left out (pass JsonNull for an explicit null). */
fun j(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.filter { it.second != null }.associate { it.first to el(it.second) })

fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
    is Iterable<*> -> JsonArray(v.map { el(it) })
    else -> JsonPrimitive(v.toString())
}

fun JsonObject.s(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.str(name: String): String = s(name) ?: throw Fail(422, "invalid_input", "$name is required.")
fun JsonObject.long(name: String): Long? = (this[name] as? JsonPrimitive)?.content?.toLongOrNull()
fun JsonObject.obj(name: String): JsonObject? = this[name] as? JsonObject
fun JsonObject.strings(name: String): List<String> = (this[name] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()

private val random = SecureRandom()
fun newId(): String = UUID.randomUUID().toString()
fun secret(bytes: Int = 32): String = ByteArray(bytes).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
fun nowMs(): Long = System.currentTimeMillis()
fun iso(ms: Long = nowMs()): String = Instant.ofEpochMilli(ms).toString()
fun conflict(): Nothing = throw Fail(409, "version_conflict", "This record changed. Refresh and try again.")

// ---- model ---------------------------------------------------------------------------------

class User(val id: String, var displayName: String, var email: String?, var phone: String?, var termsAccepted: Boolean = true) {
    var wechatOpenId: String? = null
    internal val grantedClients = mutableSetOf<String>()
}

class Workspace(val id: String, var name: String, val mode: String) {
    val contentSpaceId = newId()
    val members = linkedMapOf<String, String>() // user id -> role (owner, admin, member, viewer)
    var state = "active"
    var version = 1L
    val slug get() = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { id.take(8) }
}

data class Snap(val name: String, val parentId: String?, val description: String, val notes: String, val sortOrder: Int,
                val quantity: String, val archived: Boolean, val itemDetails: JsonElement?)

class Entity(val id: String, val workspaceId: String, val contentSpaceId: String, val kind: String, var name: String, var parentId: String?) {
    var description = ""
    var notes = ""
    var sortOrder = 0
    var entityTypeId: String? = null
    var trackingMode = "none"
    var quantity = "0"
    var itemDetails: JsonElement? = null
    var version = 1L
    var archived = false
    fun snap() = Snap(name, parentId, description, notes, sortOrder, quantity, archived, itemDetails)
    fun restore(s: Snap) { name = s.name; parentId = s.parentId; description = s.description; notes = s.notes; sortOrder = s.sortOrder; quantity = s.quantity; archived = s.archived; itemDetails = s.itemDetails }
}

class Action(val id: String, val entity: Entity, val kind: String, val sourceKind: String, val actorId: String, val expectedVersion: Long?,
             val committedVersion: Long, val facts: List<JsonObject>, val before: Snap?, val appliedAt: String) { var undone = false }

class Tag(val id: String, val workspaceId: String, val contentSpaceId: String, val name: String)
class TagSet(val entity: Entity) { var tagIds = listOf<String>(); var version = 1L }
class Attachment(val id: String, val entity: Entity, val filename: String, val mime: String, val bytes: ByteArray, val order: Int)
class Checkout(val id: String, val entity: Entity, val recipientPersonId: String, val dueAt: String?, var condition: String) {
    var acknowledgementStatus = "pending"
    var returned = false
}
class Campaign(val id: String, val workspaceId: String, val name: String, val assetIds: Set<String>) {
    val observed = mutableSetOf<String>()
    var unresolved = 0L
    var version = 1L
    val createdAt = iso()
}
class Notification(val id: String, val workspaceId: String, val kind: String, val messageKey: String, val resource: Entity?) {
    var readAt: String? = null
    val createdAt = iso()
}
class Invitation(val id: String, val workspace: Workspace, val userId: String?, val inviterName: String, val token: String?, val expiresAt: Long) { var accepted = false }
class Media(val id: String, val workspaceId: String, val filename: String, val contentType: String, val bytes: ByteArray, val retentionDays: Int)
class Upload(val id: String, val workspaceId: String, val size: Long) { val data = java.io.ByteArrayOutputStream(); var media: Media? = null }
class Session(val id: String, val userId: String) {
    val csrf = secret()
    var elevatedUntil = 0L
    var stepUpNonce: String? = null
    var stepUpAt = 0L
}
/** One code or identity proof: an app-server contact code, an identity-server code, or a WeChat one. */
class Verification(val id: String, val kind: String, val value: String?, val ownerId: String?) {
    var code: String? = null
    var state: String? = null
    var verified = false
    var openId: String? = null
}
class WechatTransaction(val token: String, val nonce: String, val userId: String, val unbind: Boolean) { var phoneVerified = false; val state = secret() }

class Scan(val id: String, val workspaceId: String, val locationId: String?, val userId: String) {
    var status = "draft"
    val inputs = mutableListOf<Pair<String, String>>() // kind to text or media id
    var error: JsonObject? = null
    var analysis: JsonObject? = null
    val createdIds = mutableListOf<String>()
    val createdAt = iso()
    var updatedAt = createdAt
    var total = 0
    var done = 0
}

class Message(val id: String, val sessionId: String, val ordinal: Long, val role: String, val text: String) { val createdAt = iso() }
class Turn(val id: String, val session: ChatSession, val userMessage: Message, val text: String?, val media: List<Pair<String, String>>, val locationId: String?) {
    var state = "queued"
    var errorCode: String? = null
    var assistantMessage: Message? = null
    var version = 1L
    val createdAt = iso()
    var updatedAt = createdAt
    var completedAt: String? = null
}
class ChatSession(val id: String, val workspaceId: String, val title: String?, val locationId: String?, val userId: String) {
    val messages = mutableListOf<Message>()
    val turns = mutableListOf<Turn>()
    var version = 1L
    val createdAt = iso()
    var updatedAt = createdAt
}
/** One step a plan proposes: "create" names a new item, "move" an existing entity. */
class PlanStep(val op: String, val name: String, val quantity: String?, val entityId: String?, val locationId: String?, val label: String)
class Plan(val id: String, val workspaceId: String, val turn: Turn, val steps: List<PlanStep>, val targets: Map<String, Long>, val summary: String) {
    var state = "pending_confirmation"
    var version = 1L
    var outcome: JsonObject? = null
    var confirmationToken: String? = null
    val expiresAt = iso(nowMs() + 3_600_000)
}

// ---- the store -----------------------------------------------------------------------------

/**
 * All state of one stand-in server. Every request runs under this object's lock, and so does
 * every public function here, so tests may seed while the app polls.
 */
class Store(val origin: String) {
    val clientId = "standin-native"
    val issuer = "$origin/oidc"
    val resource = "$origin/api"

    // Knobs.
    @Volatile var termsVersion = "2024-06-01"
    @Volatile var privacyVersion = "2024-06-01"
    @Volatile var wechatLoginEnabled = false
    @Volatile var wechatAccountManagementEnabled = false
    /** "cn" makes the app prefer WeChat; null otherwise. */
    @Volatile var market: String? = null
    @Volatile var wechatRegistrationOpen = true
    @Volatile var wechatAppId = "wx5f1c0d2b7a93e648"
    /** The state of the latest WeChat authorization this server handed out (what a SendAuth.Resp echoes). */
    @Volatile var lastWechatState: String? = null
    /** False answers confirm-and-execute with 404 api_not_found (the app then uses confirmation + execute). */
    @Volatile var combinedPlanEndpoint = true
    @Volatile var canSubmitWithoutLocation = true
    /** Caps every list's page size (entities, organizing targets, ...) so paging shows with few records. */
    @Volatile var maxPageSize: Int? = null
    @Volatile var uploadChunkBytes = 1024 * 1024
    internal var scanFailures = 0
    internal var semanticFailures = 0

    val users = linkedMapOf<String, User>()
    val workspaces = linkedMapOf<String, Workspace>()
    val entities = linkedMapOf<String, Entity>()
    val actions = mutableListOf<Action>() // newest first
    val tags = linkedMapOf<String, Tag>()
    internal val tagSets = mutableMapOf<String, TagSet>()
    val attachments = linkedMapOf<String, Attachment>()
    val checkouts = linkedMapOf<String, Checkout>()
    val campaigns = linkedMapOf<String, Campaign>()
    val labels = linkedMapOf<String, Entity>() // QR token -> entity
    val notifications = mutableListOf<Notification>()
    val invitations = linkedMapOf<String, Invitation>()
    val media = linkedMapOf<String, Media>()
    internal val uploads = mutableMapOf<String, Upload>()
    val sessions = linkedMapOf<String, Session>()
    internal val verifications = mutableMapOf<String, Verification>()
    internal val wechatTransactions = mutableMapOf<String, WechatTransaction>()
    val scans = linkedMapOf<String, Scan>()
    val chats = linkedMapOf<String, ChatSession>()
    val plans = linkedMapOf<String, Plan>() // by source turn id
    internal val semantic = mutableMapOf<String, Pair<List<Entity>, Boolean>>()
    internal val idempotent = mutableMapOf<String, Resp>()
    /** Every verification code sent, by destination (email, phone), latest last. */
    val outbox = linkedMapOf<String, MutableList<String>>()
    internal val wechatCodes = mutableMapOf<String, String>() // code -> open id
    internal val identity = Identity()

    /** The signed-in user the seed makes: "Sam Lee", with the workspace [defaultWorkspace]. */
    val defaultUser: User
    val defaultWorkspace: Workspace
    /** Who the next Logto (browser) sign-in and browser re-verification yield. */
    @Volatile var browserAccount: User

    init {
        defaultUser = addUser("Sam Lee", email = "sam@example.com")
        defaultWorkspace = addWorkspace("Home", defaultUser)
        browserAccount = defaultUser
    }

    // ---- seeding (plain functions for tests) ----

    @Synchronized fun addUser(displayName: String, email: String? = null, phone: String? = null, acceptedTerms: Boolean = true): User =
        User(newId(), displayName, email, phone, acceptedTerms).also { users[it.id] = it }

    @Synchronized fun addWorkspace(name: String, owner: User?, mode: String = "family", role: String = "owner"): Workspace =
        Workspace(newId(), name, mode).also { w -> workspaces[w.id] = w; owner?.let { w.members[it.id] = role } }

    @Synchronized fun addMember(workspace: Workspace, user: User, role: String = "member") { workspace.members[user.id] = role }

    @Synchronized fun addItem(workspace: Workspace, name: String, parent: Entity? = null, kind: String = "item", quantity: String = "1",
                              trackingMode: String = if (kind == "item") "count" else "none", description: String = ""): Entity =
        Entity(newId(), workspace.id, workspace.contentSpaceId, kind, name, parent?.id).also {
            it.trackingMode = trackingMode; it.quantity = if (kind == "location") "0" else quantity; it.description = description
            entities[it.id] = it
        }

    fun addLocation(workspace: Workspace, name: String, parent: Entity? = null) = addItem(workspace, name, parent, kind = "location")

    @Synchronized fun addTag(workspace: Workspace, name: String) = Tag(newId(), workspace.id, workspace.contentSpaceId, name).also { tags[it.id] = it }

    @Synchronized fun addAttachment(entity: Entity, filename: String, mime: String, bytes: ByteArray) =
        Attachment(newId(), entity, filename, mime, bytes, attachments.values.count { it.entity == entity }).also { attachments[it.id] = it }

    @Synchronized fun checkOut(entity: Entity, recipientPersonId: String = "person-${entity.id.take(8)}", condition: String = "good", dueAt: String? = null) =
        Checkout(newId(), entity, recipientPersonId, dueAt, condition).also { checkouts[it.id] = it }

    @Synchronized fun addStocktake(workspace: Workspace, name: String, assets: List<Entity>) =
        Campaign(newId(), workspace.id, name, assets.map { it.id }.toSet()).also { campaigns[it.id] = it }

    /** A QR label for [entity]; returns the token its code carries. */
    @Synchronized fun addQrLabel(entity: Entity): String = "qr_${secret(12)}".also { labels[it] = entity }

    @Synchronized fun addNotification(workspace: Workspace, messageKey: String, resource: Entity? = null, kind: String = "inventory") =
        Notification(newId(), workspace.id, kind, messageKey, resource).also { notifications.add(0, it) }

    /** A pending invitation of [user] to [workspace]. */
    @Synchronized fun invite(user: User, workspace: Workspace, inviterName: String = "Alex") =
        Invitation(newId(), workspace, user.id, inviterName, null, nowMs() + 7 * 86_400_000L).also { invitations[it.id] = it }

    /** A family invitation link (https://localhost:PORT/invitation?token=fam_...) to [workspace]. */
    @Synchronized fun familyInvitationLink(workspace: Workspace, inviterName: String = "Alex", expiresInMs: Long = 7 * 86_400_000L): String {
        val token = "fam_" + secret(32)
        invitations[token] = Invitation(newId(), workspace, null, inviterName, token, nowMs() + expiresInMs)
        return "$origin/invitation?token=$token"
    }

    /** Links a WeChat identity to [user] (as if bound earlier); returns its open id. */
    @Synchronized fun linkWechat(user: User): String = ("o" + secret(12)).also { user.wechatOpenId = it }

    /**
     * The code the WeChat app hands back in its SendAuth response: for [user]'s WeChat identity,
     * or, with no user or one without WeChat, for a WeChat identity no account has yet. Codes
     * nobody asked for also work: each stands for its own new identity.
     */
    @Synchronized fun wechatCode(user: User? = null): String = ("wxc" + secret(12)).also { wechatCodes[it] = user?.wechatOpenId ?: ("o" + secret(12)) }

    internal fun wechatUri(state: String): String { lastWechatState = state; return "wechat://?app_id=$wechatAppId&state=${java.net.URLEncoder.encode(state, "UTF-8")}" }

    /**
     * In this stub, a code that WeChat never issued still yields an open id, derived from the
     * code's hash, so the same unknown code maps to the same identity each time; WeChat itself
     * rejects a code it did not issue.
     */
    internal fun openIdFor(code: String): String = wechatCodes.remove(code) ?: ("o" + code.hashCode().toUInt().toString(16))

    /** The latest verification code sent to [destination] (an email or a +phone), or null. */
    @Synchronized fun codeSentTo(destination: String): String? = outbox[destination]?.lastOrNull()

    /**
     * In this stub, the code goes only into outbox, where tests read it through codeSentTo, and
     * nothing is delivered; a real sign-in service sends the code to the email address or phone
     * number.
     */
    internal fun sendCode(destination: String): String =
        (100000 + random.nextInt(900000)).toString().also { outbox.getOrPut(destination) { mutableListOf() } += it }

    /** The next scan fails once (retryable) when polled. */
    @Synchronized fun failNextScan() { scanFailures++ }
    /** The next semantic search answers "failed". */
    @Synchronized fun failNextSemanticSearch() { semanticFailures++ }

    @Synchronized fun itemsIn(workspace: Workspace): List<Entity> = entities.values.filter { it.workspaceId == workspace.id }
    @Synchronized fun entityNamed(name: String): Entity? = entities.values.firstOrNull { it.name.equals(name, true) && !it.archived }

    // ---- inventory helpers ----

    fun ancestors(e: Entity): List<Entity> {
        val chain = mutableListOf<Entity>()
        var p = e.parentId?.let { entities[it] }
        while (p != null && p !in chain) { chain.add(0, p); p = p.parentId?.let { entities[it] } }
        return chain
    }

    fun path(e: Entity): String = (ancestors(e) + e).joinToString(" / ") { it.name }

    fun wire(e: Entity) = j(
        "id" to e.id, "workspaceId" to e.workspaceId, "contentSpaceId" to e.contentSpaceId, "parentId" to e.parentId,
        "entityTypeId" to e.entityTypeId, "name" to e.name, "description" to e.description, "notes" to e.notes,
        "sortOrder" to e.sortOrder, "kind" to e.kind, "trackingMode" to e.trackingMode, "quantity" to e.quantity,
        "itemDetails" to e.itemDetails, "version" to e.version, "archived" to e.archived,
        "pathContext" to ancestors(e).takeIf { it.isNotEmpty() }?.joinToString(" / ") { it.name },
        "thumbnailAttachmentId" to attachments.values.firstOrNull { it.entity == e && it.mime.startsWith("image/") }?.id,
    )

    /** Applies [change] to [e] after checking [expected], bumps its version and records the action. */
    fun mutate(e: Entity, expected: Long?, kind: String, actor: String, source: String = "manual", extra: List<JsonObject> = emptyList(), change: () -> Unit): Action {
        if (expected != null && expected != e.version) conflict()
        val before = e.snap()
        change()
        e.version++
        val after = e.snap()
        val facts = listOf("name" to { s: Snap -> s.name }, "parentId" to { s: Snap -> s.parentId }, "description" to { s: Snap -> s.description },
            "notes" to { s: Snap -> s.notes }, "quantity" to { s: Snap -> s.quantity }, "archived" to { s: Snap -> s.archived })
            .filter { (_, f) -> f(before) != f(after) }.map { (n, f) -> j("field" to n, "before" to (f(before) ?: JsonNull), "after" to (f(after) ?: JsonNull)) }
        return Action(newId(), e, kind, source, actor, expected, e.version, facts + extra, before, iso()).also { actions.add(0, it) }
    }

    fun created(e: Entity, actor: String, source: String = "manual"): Action =
        Action(newId(), e, "create", source, actor, null, e.version, listOf(j("field" to "name", "after" to e.name)), null, iso()).also { actions.add(0, it) }

    /** Checks that [id] names an active location of [w] that [moving] may go under. */
    fun destination(w: Workspace, id: String?, moving: Entity? = null): Entity? {
        id ?: return null
        val d = entities[id]?.takeIf { it.workspaceId == w.id && it.kind == "location" && !it.archived }
            ?: throw Fail(422, "invalid_destination", "Choose an active location.")
        if (moving != null && (d == moving || moving in ancestors(d))) throw Fail(422, "invalid_destination", "An entry cannot go inside itself.")
        return d
    }

    fun adjust(quantity: String, delta: String): String {
        val next = runCatching { BigDecimal(quantity) + BigDecimal(delta) }.getOrNull() ?: throw Fail(422, "invalid_input", "Invalid quantity change.")
        if (next.signum() < 0) throw Fail(422, "invalid_quantity", "The quantity cannot go below zero.")
        return if (next.signum() == 0) "0" else next.stripTrailingZeros().toPlainString()
    }

    fun <T> page(list: List<T>, r: Req, default: Int): Pair<List<T>, String?> {
        val limit = minOf(r.q("limit")?.toIntOrNull() ?: default, maxPageSize ?: Int.MAX_VALUE).coerceAtLeast(1)
        val start = r.q("cursor")?.let { c -> c.removePrefix("p").toIntOrNull()?.takeIf { c.startsWith("p") } ?: throw Fail(400, "invalid_cursor") } ?: 0
        return list.drop(start).take(limit) to (start + limit).takeIf { it < list.size }?.let { "p$it" }
    }
}
