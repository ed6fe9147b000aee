// Stand-in (test double) for the app's server: the /api/v1 routes that the app's BoxApi calls,
// answered from the in-memory Store. Not the real server; see README.md, Stand-ins.
package standin

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

private val SAFE = setOf("GET", "HEAD", "OPTIONS")
private const val SESSION_COOKIE = "__Host-box_ai_session"
private const val CSRF_COOKIE = "__Host-box_ai_csrf"

private fun sessionCookies(s: Session?): List<Pair<String, String>> {
    val age = if (s == null) 0 else 30 * 86_400
    return listOf(
        "Set-Cookie" to "$SESSION_COOKIE=${s?.id ?: ""}; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=$age",
        "Set-Cookie" to "$CSRF_COOKIE=${s?.csrf ?: ""}; Path=/; Secure; SameSite=Strict; Max-Age=$age",
    )
}

internal fun Store.appRoute(r: Req): Resp {
    r.on("GET", "public/config") { return ok(publicConfig()) }
    r.on("POST", "hosted-auth/native/session") { return nativeSession(r) }
    val session = r.cookie(SESSION_COOKIE)?.let { sessions[it] } ?: throw Fail(401, "unauthorized", "Sign in again to continue.")
    if (r.method !in SAFE && r.header("x-csrf-token") != session.csrf) throw Fail(403, "csrf_invalid", "The request could not be verified.")
    val user = users.getValue(session.userId)
    // A repeated idempotency key gets the first answer again.
    val key = (r.jsonOrNull as? JsonObject)?.s("idempotencyKey")?.takeIf { r.method !in SAFE }?.let { "${user.id} ${r.method} ${r.path} $it" }
    key?.let { idempotent[it] }?.let { return it }
    return userRoute(r, session, user).also { if (key != null && it.status in 200..299) idempotent[key] = it }
}

fun Store.publicConfig() = j(
    "terms_version" to termsVersion, "privacy_version" to privacyVersion,
    "native_oauth" to j(
        "endpoint" to origin, "issuer" to issuer, "client_id" to clientId, "resource" to resource,
        "resource_scope" to "session:exchange",
        "scopes" to listOf("openid", "offline_access", "profile", "email", "phone", "identities", "session:exchange"),
        "redirect_uri" to "com.bridavio.app://callback", "post_logout_redirect_uri" to "com.bridavio.app://logout",
    ),
    "wechat_native_login_enabled" to wechatLoginEnabled, "wechat_account_management_enabled" to wechatAccountManagementEnabled,
    "market" to market,
)

private fun Store.nativeSession(r: Req): Resp {
    val resourceToken = r.bearer?.let { identity.access[it] }?.takeIf { it.live && it.audience == resource && "session:exchange" in it.scopes }
        ?: throw Fail(401, "invalid_token", "The sign-in token was not accepted.")
    val body = r.json
    val profile = body.s("profileAccessToken")?.let { identity.access[it] }?.takeIf { it.live && it.audience == null }
    if (profile == null || profile.userId != resourceToken.userId) throw Fail(401, "invalid_token", "The profile token was not accepted.")
    val user = users[resourceToken.userId] ?: throw Fail(401, "invalid_token")
    if (!user.termsAccepted) {
        if (body.s("intent") != "register") throw Fail(409, "registration_required", "Accept the terms to create your account.")
        if (body.s("acceptedTermsVersion") != termsVersion || body.s("acceptedPrivacyVersion") != privacyVersion)
            throw Fail(422, "terms_version_mismatch", "The terms changed. Review them again.")
        user.termsAccepted = true
    }
    val s = Session(secret(), user.id).also { sessions[it.id] = it }
    return ok(j("outcome" to "authenticated"), headers = sessionCookies(s))
}

private fun Store.userJson(u: User) = j("user" to j("id" to u.id, "displayName" to u.displayName, "email" to u.email, "phone" to u.phone))

private fun Store.workspaceJson(w: Workspace, u: User) = j(
    "id" to w.id, "name" to w.name, "slug" to w.slug, "state" to w.state, "role" to w.members[u.id],
    "mode" to w.mode, "version" to w.version, "defaultContentSpaceId" to w.contentSpaceId,
)

private fun Store.elevated(s: Session) {
    if (s.elevatedUntil < nowMs()) throw Fail(403, "reauthentication_required", "Verify your identity first.")
}

private fun Store.userRoute(r: Req, s: Session, u: User): Resp {
    r.on("POST", "hosted-auth/logout") { sessions.remove(s.id); return ok(j(), headers = sessionCookies(null)) }
    r.on("GET", "me") { return ok(userJson(u)) }
    r.on("PUT", "me/display-name") {
        u.displayName = r.json.str("displayName").trim().ifEmpty { throw Fail(422, "invalid_input", "Enter a name.") }
        return ok(userJson(u))
    }
    r.on("POST", "hosted-auth/native/step-up") {
        s.stepUpNonce = secret(); s.stepUpAt = nowMs()
        return ok(j("nonce" to s.stepUpNonce, "prompt" to "login", "maxAge" to 0, "additionalScopes" to listOf("identities")))
    }
    r.on("POST", "hosted-auth/native/step-up/complete") { return stepUp(r.json, s, u) }
    accountRoute(r, s, u)?.let { return it }

    r.on("GET", "workspaces") { return ok(j("workspaces" to workspaces.values.filter { u.id in it.members }.map { workspaceJson(it, u) })) }
    r.on("POST", "workspaces") {
        val name = r.json.str("name").trim().ifEmpty { throw Fail(422, "invalid_input", "Enter a name.") }
        val w = addWorkspace(name, u)
        return ok(j("workspace" to j("id" to w.id, "name" to w.name)), 201)
    }
    r.on("PUT", "workspaces/selected") { workspace(r.json.str("workspaceId"), u); return ok(j()) }
    r.on("GET", "invitations/pending") {
        val pending = invitations.values.filter { it.userId == u.id && !it.accepted && it.expiresAt > nowMs() }
        return ok(j("invitations" to pending.map { j("id" to it.id, "workspace" to j("id" to it.workspace.id, "name" to it.workspace.name), "inviterName" to it.inviterName) }))
    }
    r.on("POST", "invitations/preview") {
        val inv = familyInvitation(r.json)
        return ok(j("invitation" to j("workspaceName" to inv.workspace.name, "inviterDisplayName" to inv.inviterName,
            "memberWorkspaceId" to inv.workspace.id.takeIf { u.id in inv.workspace.members }, "expiresAt" to iso(inv.expiresAt))))
    }
    r.on("POST", "invitations/accept") {
        val body = r.json
        val inv = if (body.s("token") != null) familyInvitation(body)
        else invitations[body.str("invitationId")]?.takeIf { it.userId == u.id && !it.accepted } ?: throw Fail(404, "invitation_not_found", "This invitation is no longer available.")
        inv.workspace.members.putIfAbsent(u.id, "member")
        if (inv.token == null) inv.accepted = true
        return ok(j("workspace" to j("id" to inv.workspace.id, "name" to inv.workspace.name)))
    }
    if (r.segs.size >= 4 && r.segs[2] == "workspaces") return workspaceRoute(r, workspace(r.segs[3], u), u)
    throw Fail(404, "api_not_found", "No such endpoint.")
}

private fun Store.familyInvitation(body: JsonObject): Invitation {
    val inv = invitations[body.str("token")] ?: throw Fail(404, "invitation_not_found", "This invitation link is not valid.")
    if (inv.expiresAt < nowMs()) throw Fail(410, "invitation_expired", "This invitation link has expired.")
    return inv
}

private fun Store.workspace(id: String, u: User): Workspace =
    workspaces[id]?.takeIf { u.id in it.members && it.state == "active" } ?: throw Fail(404, "workspace_not_found", "This workspace is not available.")

private fun Store.stepUp(body: JsonObject, s: Session, u: User): Resp {
    val nonce = s.stepUpNonce
    if (nonce == null || body.s("nonce") != nonce) throw Fail(400, "invalid_step_up", "Start the verification again.")
    val claims = identity.verifyIdToken(body.s("idToken") ?: "") ?: throw Fail(400, "invalid_step_up", "The identity proof is invalid.")
    val res = body.s("resourceAccessToken")?.let { identity.access[it] }
    val prof = body.s("profileAccessToken")?.let { identity.access[it] }
    if (claims.s("sub") != u.id || res?.userId != u.id || prof?.userId != u.id)
        throw Fail(403, "native_reauthentication_failed", "Verify with the account that is signed in.")
    if (claims.s("nonce") != nonce || (claims.long("auth_time") ?: 0) * 1000 < s.stepUpAt - 1000 || !res.live || res.audience != resource)
        throw Fail(400, "invalid_step_up", "The identity proof is not fresh.")
    s.stepUpNonce = null
    s.elevatedUntil = nowMs() + 10 * 60_000
    return ok(j("outcome" to "identity_management_ready"))
}

/** Contact (email/phone) and WeChat binding, for an elevated session. */
private fun Store.accountRoute(r: Req, s: Session, u: User): Resp? {
    r.on("GET", "wechat-identity/status") { return ok(j("bound" to (u.wechatOpenId != null))) }
    r.on("POST", "wechat-identity/start") {
        elevated(s)
        val unbind = r.json.s("intent") == "unbind"
        val phone = u.phone ?: throw Fail(409, "phone_required", "Add a phone number first.")
        if (unbind != (u.wechatOpenId != null)) throw Fail(409, if (unbind) "wechat_not_bound" else "wechat_already_bound")
        val tx = WechatTransaction(secret(), secret(16), u.id, unbind).also { wechatTransactions[it.token] = it }
        sendCode(phone)
        return ok(j("outcome" to "phone_code_sent", "transactionToken" to tx.token, "nonce" to tx.nonce))
    }
    r.on("POST", "wechat-identity/phone-verify") {
        val body = r.json
        val tx = wechatTransaction(body, u)
        if (body.s("code") != codeSentTo(u.phone ?: "")) throw Fail(422, "invalid_code", "The code is not correct.")
        if (tx.unbind) { u.wechatOpenId = null; wechatTransactions.remove(tx.token); return ok(j("outcome" to "unbound")) }
        tx.phoneVerified = true
        return ok(j("outcome" to "authorization_required", "authorizationUrl" to wechatUri(tx.state)))
    }
    r.on("POST", "wechat-identity/complete") {
        val body = r.json
        val tx = wechatTransaction(body, u).takeIf { it.phoneVerified && !it.unbind } ?: throw Fail(409, "invalid_transaction")
        val openId = openIdFor(body.str("code"))
        if (users.values.any { it.wechatOpenId == openId && it != u }) throw Fail(409, "wechat_identity_in_use", "This WeChat account belongs to another account.")
        u.wechatOpenId = openId
        wechatTransactions.remove(tx.token)
        return ok(j("outcome" to "bound"))
    }
    val kind = r.segs.getOrNull(2)?.removeSuffix("-binding")?.takeIf { it in setOf("phone", "email") && r.segs.size == 4 && r.method == "POST" } ?: return null
    elevated(s)
    val body = r.json
    val current = if (kind == "email") u.phone?.let { "phone" to it } else u.email?.let { "email" to it }
    when (r.segs[3]) {
        "code" -> {
            val value = body.str(kind)
            if (users.values.any { it != u && (if (kind == "email") it.email else it.phone) == value }) throw Fail(409, "${kind}_binding_in_use", "This $kind belongs to another account.")
            val v = Verification(newId(), kind, value, u.id).also { verifications[it.id] = it; it.code = sendCode(value) }
            val methods = listOfNotNull(current?.first) .ifEmpty { listOfNotNull("social".takeIf { u.wechatOpenId != null }) }
            return ok(j("verificationId" to v.id, "currentMethods" to methods))
        }
        "current-code" -> {
            val (method, destination) = current ?: throw Fail(409, "no_current_method")
            val v = Verification(newId(), method, destination, u.id).also { verifications[it.id] = it; it.code = sendCode(destination) }
            return ok(j("verificationId" to v.id, "destination" to destination))
        }
        "current-verify" -> {
            val v = verifications[body.str("verificationId")]?.takeIf { it.ownerId == u.id } ?: throw Fail(404, "verification_not_found")
            if (v.code != body.s("code")) throw Fail(422, "invalid_code", "The code is not correct.")
            v.verified = true
            return ok(j())
        }
        "verify" -> {
            val v = verifications[body.str("verificationId")]?.takeIf { it.ownerId == u.id && it.kind == kind } ?: throw Fail(404, "verification_not_found")
            if (v.code != body.s("code") || v.value != body.s(kind)) throw Fail(422, "invalid_code", "The code is not correct.")
            val proof = verifications[body.str("currentVerificationId")]?.takeIf { it.verified }
            val proven = proof != null && (proof.ownerId == u.id && proof.value == current?.second ||
                proof.kind == "social" && proof.openId != null && proof.openId == u.wechatOpenId)
            if (!proven) throw Fail(403, "contact_verification_required", "Confirm your current sign-in method first.")
            if (kind == "email") u.email = v.value else u.phone = v.value
            verifications.remove(v.id)
            return ok(j("phone" to u.phone, "email" to u.email))
        }
    }
    return null
}

private fun Store.wechatTransaction(body: JsonObject, u: User): WechatTransaction =
    wechatTransactions[body.str("transactionToken")]?.takeIf { it.userId == u.id && it.nonce == body.s("nonce") }
        ?: throw Fail(409, "invalid_transaction", "Start again.")

private fun Store.writable(w: Workspace, u: User) {
    if (w.members[u.id] == "viewer") throw Fail(403, "forbidden", "You do not have permission for that action.")
}

private fun Store.entity(w: Workspace, id: String): Entity =
    entities[id]?.takeIf { it.workspaceId == w.id } ?: throw Fail(404, "not_found", "This entry no longer exists.")

private fun Store.mutation(e: Entity, a: Action) = ok(j("entity" to wire(e), "actionId" to a.id))

private fun Store.workspaceRoute(r: Req, w: Workspace, u: User): Resp {
    if (r.method !in SAFE) writable(w, u)
    val ws = "workspaces/*/"
    r.on("GET", ws + "team-effective-capabilities") {
        val caps = if (w.members[u.id] == "viewer") listOf("read_assets") else listOf("read_assets", "mutate_assets")
        return ok(j("effectiveAccess" to j("grants" to listOf(j("capabilities" to caps)))))
    }
    inventoryRoute(r, w, u)?.let { return it }
    mediaRoute(r, w)?.let { return it }
    organizingRoute(r, w, u)?.let { return it }
    r.on("GET", ws + "notifications") {
        val list = notifications.filter { it.workspaceId == w.id }
        return ok(j("notifications" to list.map {
            j("id" to it.id, "workspaceId" to it.workspaceId, "kind" to it.kind, "messageKey" to it.messageKey,
                "resourceKind" to it.resource?.let { "inventory_entity" }, "resourceId" to it.resource?.id, "resourceEntityKind" to it.resource?.kind,
                "targetReadable" to it.resource?.let { e -> !e.archived }, "readAt" to it.readAt, "createdAt" to it.createdAt)
        }, "unreadCount" to list.count { it.readAt == null }))
    }
    r.on("POST", ws + "notifications/*/read") { (_, id) ->
        val n = notifications.firstOrNull { it.id == id && it.workspaceId == w.id } ?: throw Fail(404, "not_found")
        if (n.readAt == null) n.readAt = iso()
        return ok(j())
    }
    r.on("GET", ws + "stocktakes") {
        val (slice, next) = page(campaigns.values.filter { it.workspaceId == w.id }, r, 50)
        return ok(j("campaigns" to slice.map { campaignJson(it) }, "nextCursor" to next))
    }
    r.on("POST", ws + "stocktakes/*/scans") { (_, id) ->
        val c = campaigns[id]?.takeIf { it.workspaceId == w.id } ?: throw Fail(404, "not_found")
        val body = r.json
        if (body.long("expectedCampaignVersion") != c.version) conflict()
        val asset = labels[body.str("token")]?.takeIf { it.workspaceId == w.id }
        if (asset != null && asset.id in c.assetIds) c.observed += asset.id else c.unresolved++
        c.version++
        return ok(j("id" to (body.s("observationId") ?: newId()), "campaignId" to c.id, "assetId" to asset?.id, "campaignVersion" to c.version))
    }
    r.on("POST", ws + "qr-labels/resolve") {
        val results = r.json.strings("tokens").mapIndexedNotNull { i, t ->
            labels[t]?.takeIf { it.workspaceId == w.id && !it.archived }?.let { e ->
                j("requestIndex" to i, "target" to j("id" to e.id, "type" to e.kind, "name" to e.name, "path" to path(e),
                    "quantity" to e.quantity.takeIf { e.kind == "item" }, "condition" to checkouts.values.lastOrNull { it.entity == e }?.condition))
            }
        }
        return ok(j("results" to results))
    }
    searchRoute(r, w)?.let { return it }
    throw Fail(404, "api_not_found", "No such endpoint.")
}

private fun Store.campaignJson(c: Campaign) = j(
    "id" to c.id, "workspaceId" to c.workspaceId, "name" to c.name, "status" to if (c.observed.size == c.assetIds.size) "completed" else "active",
    "expectedAssetCount" to c.assetIds.size, "observedAssetCount" to c.observed.size, "unresolvedCount" to c.unresolved,
    "unscannedCount" to c.assetIds.size - c.observed.size, "version" to c.version, "createdAt" to c.createdAt,
)

private fun Store.checkoutJson(c: Checkout) = j(
    "checkoutId" to c.id, "recipientPersonId" to c.recipientPersonId, "dueAt" to c.dueAt, "condition" to c.condition,
    "acknowledgementStatus" to c.acknowledgementStatus, "assetVersion" to c.entity.version,
)

private fun Store.eligibility(a: Action): String? = when {
    a.undone -> "already_undone"
    a.before == null || a.kind !in setOf("rename", "update", "move", "archive", "restore", "quantity_adjustment") -> "not_undoable"
    a.entity.version != a.committedVersion -> "superseded"
    else -> null
}

private fun Store.inventoryRoute(r: Req, w: Workspace, u: User): Resp? {
    val base = "workspaces/*/inventory/entities"
    r.on("GET", base) {
        val archived = r.q("state") == "archived"
        val q = r.q("q")?.lowercase()
        val list = entities.values.filter { it.workspaceId == w.id && it.contentSpaceId == (r.q("contentSpaceId") ?: w.contentSpaceId) && it.archived == archived && (q == null || q in it.name.lowercase()) }
        val (slice, next) = page(list, r, 50)
        return ok(j("items" to slice.map { wire(it) }, "nextCursor" to next))
    }
    r.on("POST", base) {
        val b = r.json
        val id = b.str("id")
        if (id in entities) throw Fail(409, "already_exists", "This entry already exists.")
        val name = b.str("name").trim().ifEmpty { throw Fail(422, "invalid_input", "Enter a name.") }
        val kind = b.str("kind").takeIf { it in setOf("item", "location") } ?: throw Fail(422, "invalid_input", "Unknown kind.")
        val parent = destination(w, b.s("parentId"))
        val e = Entity(id, w.id, w.contentSpaceId, kind, name, parent?.id).apply {
            description = b.s("description") ?: ""; notes = b.s("notes") ?: ""; sortOrder = b.long("sortOrder")?.toInt() ?: 0
            entityTypeId = b.s("entityTypeId"); trackingMode = b.s("trackingMode") ?: "none"; quantity = adjust("0", b.s("quantity") ?: "0")
        }
        entities[id] = e
        return ok(j("entity" to wire(e), "actionId" to created(e, u.id).id), 201)
    }
    r.on("GET", "$base/*") { (_, id) -> return ok(wire(entity(w, id))) }
    r.on("PATCH", "$base/*") { (_, id) ->
        val e = entity(w, id)
        val b = r.json
        val name = b.str("name").trim().ifEmpty { throw Fail(422, "invalid_input", "Enter a name.") }
        val parent = destination(w, b.s("parentId"), e)
        val kind = if (name != e.name) "rename" else if (parent?.id != e.parentId) "move" else "update"
        val a = mutate(e, b.long("expectedVersion") ?: conflict(), kind, u.id) {
            e.name = name; e.parentId = parent?.id; e.description = b.s("description") ?: ""; e.notes = b.s("notes") ?: ""
            e.sortOrder = b.long("sortOrder")?.toInt() ?: e.sortOrder; b["itemDetails"]?.let { e.itemDetails = it }
        }
        return mutation(e, a)
    }
    for (op in listOf("archive", "restore")) r.on("POST", "$base/*/$op") { (_, id) ->
        val e = entity(w, id)
        if (e.archived == (op == "archive")) throw Fail(409, "already_${op}d")
        return mutation(e, mutate(e, r.json.long("expectedVersion") ?: conflict(), op, u.id) { e.archived = op == "archive" })
    }
    r.on("POST", "$base/*/move") { (_, id) ->
        val e = entity(w, id)
        val b = r.json
        if (b.s("destinationContentSpaceId") != e.contentSpaceId) throw Fail(422, "invalid_destination", "Moving between spaces is not supported.")
        val d = destination(w, b.s("destinationParentId"), e)
        return mutation(e, mutate(e, b.long("expectedVersion") ?: conflict(), "move", u.id) { e.parentId = d?.id })
    }
    r.on("POST", "$base/*/quantity-events") { (_, id) ->
        val e = entity(w, id)
        val b = r.json
        val expected = b.long("expectedVersion") ?: conflict()
        if (expected != e.version) conflict()
        val next = adjust(e.quantity, b.str("delta"))
        val reason = listOf(j("field" to "reason", "after" to (b.s("reason") ?: "")), j("field" to "eventKind", "after" to (b.s("eventKind") ?: "adjustment")))
        return mutation(e, mutate(e, expected, "quantity_adjustment", u.id, extra = reason) { e.quantity = next })
    }
    r.on("GET", "workspaces/*/inventory/tags") {
        return ok(JsonArray(tags.values.filter { it.workspaceId == w.id && it.contentSpaceId == (r.q("contentSpaceId") ?: w.contentSpaceId) }
            .map { j("id" to it.id, "name" to it.name, "workspaceId" to it.workspaceId, "contentSpaceId" to it.contentSpaceId, "archived" to false) }))
    }
    fun tagJson(t: TagSet) = j("id" to "tags-${t.entity.id}", "workspaceId" to w.id, "contentSpaceId" to t.entity.contentSpaceId, "entityId" to t.entity.id, "tagIds" to t.tagIds, "version" to t.version)
    r.on("GET", "$base/*/tags") { (_, id) -> val e = entity(w, id); return ok(tagJson(tagSets.getOrPut(e.id) { TagSet(e) })) }
    r.on("PUT", "$base/*/tags") { (_, id) ->
        val e = entity(w, id)
        val set = tagSets.getOrPut(e.id) { TagSet(e) }
        val b = r.json
        if (b.long("expectedVersion") != set.version) conflict()
        val ids = b.strings("tagIds").distinct()
        if (ids.any { tags[it]?.workspaceId != w.id }) throw Fail(422, "unknown_tag", "A tag no longer exists.")
        val facts = listOf(j("field" to "tagIds", "before" to set.tagIds, "after" to ids))
        set.tagIds = ids; set.version++
        val a = Action(newId(), e, "set_tags", "manual", u.id, null, e.version, facts, null, iso()).also { actions.add(0, it) }
        return ok(j("record" to tagJson(set), "actionId" to a.id))
    }
    r.on("GET", "$base/*/attachments") { (_, id) ->
        val e = entity(w, id)
        return ok(JsonArray(attachments.values.filter { it.entity == e }.map {
            j("id" to it.id, "entityId" to e.id, "purpose" to if (it.mime.startsWith("image/")) "photo" else "document", "title" to it.filename.substringBeforeLast('.'),
                "displayOrder" to it.order, "originalFilename" to it.filename, "detectedMime" to it.mime, "byteSize" to it.bytes.size, "version" to 1,
                "contentUrl" to "/api/v1/workspaces/${w.id}/inventory/entities/${e.id}/attachments/${it.id}/content")
        }))
    }
    r.on("GET", "$base/*/attachments/*/content") { (_, id, aid) ->
        val a = attachments[aid]?.takeIf { it.entity.id == id && it.entity.workspaceId == w.id } ?: throw Fail(404, "not_found")
        return Resp(200, a.bytes, a.mime)
    }
    r.on("GET", "workspaces/*/actions") {
        val (slice, next) = page(actions.filter { it.entity.workspaceId == w.id }, r, 100)
        return ok(j("actions" to slice.map {
            j("id" to it.id, "contentSpaceId" to it.entity.contentSpaceId, "actorId" to it.actorId, "resourceKind" to "inventory_entity",
                "targetEntityId" to it.entity.id, "actionKind" to it.kind, "sourceKind" to it.sourceKind, "expectedVersion" to it.expectedVersion,
                "committedVersion" to it.committedVersion, "facts" to it.facts, "appliedAt" to it.appliedAt)
        }, "nextCursor" to next))
    }
    fun action(id: String) = actions.firstOrNull { it.id == id && it.entity.workspaceId == w.id } ?: throw Fail(404, "not_found")
    r.on("GET", "workspaces/*/actions/*/undo-eligibility") { (_, id) ->
        val reason = eligibility(action(id))
        return ok(j("actionId" to id, "eligible" to (reason == null), "reason" to reason?.let { j("code" to it) }))
    }
    r.on("POST", "workspaces/*/actions/*/undo") { (_, id) ->
        val a = action(id)
        eligibility(a)?.let { throw Fail(409, it, "This change can no longer be undone.") }
        val undo = mutate(a.entity, null, "undo", u.id, "undo", listOf(j("field" to "undoneActionId", "after" to a.id))) { a.entity.restore(a.before!!) }
        a.undone = true
        return mutation(a.entity, undo)
    }
    r.on("GET", "workspaces/*/assets/*/custody-history") { (_, id) ->
        val e = entity(w, id)
        val list = checkouts.values.filter { it.entity == e }.reversed()
        return ok(j("assetId" to e.id, "currentCheckout" to list.firstOrNull { !it.returned }?.let { checkoutJson(it) }, "checkouts" to list.map { checkoutJson(it) }))
    }
    for (op in listOf("acknowledgement", "return")) r.on("POST", "workspaces/*/checkouts/*/$op") { (_, id) ->
        val c = checkouts[id]?.takeIf { it.entity.workspaceId == w.id && !it.returned } ?: throw Fail(404, "checkout_not_found", "This checkout is closed.")
        val b = r.json
        if (b.long("expectedAssetVersion") != c.entity.version) conflict()
        if (op == "return") { c.returned = true; b.s("condition")?.let { c.condition = it } }
        else if (c.acknowledgementStatus == "acknowledged") throw Fail(409, "already_acknowledged") else c.acknowledgementStatus = "acknowledged"
        c.entity.version++
        return ok(j("assetVersion" to c.entity.version))
    }
    return null
}

private fun Store.mediaJson(m: Media) = j(
    "id" to m.id, "content_type" to m.contentType, "size_bytes" to m.bytes.size, "retention_class" to "days_${m.retentionDays}",
    "expires_at" to iso(nowMs() + m.retentionDays * 86_400_000L), "read_path" to "/api/v1/workspaces/${m.workspaceId}/media/${m.id}",
)

/** Media upload: one multipart request, or begin/chunk/complete steps named by x-box-ai-upload-step. */
private fun Store.mediaRoute(r: Req, w: Workspace): Resp? {
    r.on("GET", "workspaces/*/media/*") { (_, id) ->
        val m = media[id]?.takeIf { it.workspaceId == w.id } ?: throw Fail(404, "not_found")
        return Resp(200, m.bytes, m.contentType)
    }
    r.match("POST", "workspaces/*/media", 2) ?: return null
    val days = r.q("retention_days")?.toIntOrNull() ?: 30
    val step = r.header("x-box-ai-upload-step")
    if (step == null) {
        val boundary = r.header("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: throw Fail(415, "unexpected_response", "Send multipart form data.")
        MultipartReader(Buffer().write(r.body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                if ("name=\"file\"" !in disposition) continue
                val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "file"
                val m = Media(newId(), w.id, filename, part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray(), days)
                media[m.id] = m
                return ok(mediaJson(m), 201)
            }
        }
        throw Fail(422, "invalid_input", "The file part is missing.")
    }
    val id = r.header("x-box-ai-upload-id") ?: throw Fail(400, "invalid_input", "The upload id is missing.")
    fun position(u: Upload) = ok(j("offset" to u.data.size(), "chunkSize" to uploadChunkBytes))
    when (step) {
        "begin" -> {
            val size = r.json.long("size") ?: throw Fail(422, "invalid_input")
            val u = uploads[id]?.takeIf { it.size == size && it.workspaceId == w.id } ?: Upload(id, w.id, size).also { uploads[id] = it }
            return position(u)
        }
        "chunk" -> {
            val u = uploads[id]?.takeIf { it.workspaceId == w.id } ?: throw Fail(404, "upload_not_found", "Start the upload again.")
            if (r.header("x-box-ai-upload-offset")?.toLongOrNull() != u.data.size().toLong()) throw Fail(409, "upload_offset_mismatch", "The upload is out of step.")
            if (u.data.size() + r.body.size > u.size) throw Fail(422, "upload_too_large")
            u.data.write(r.body)
            return position(u)
        }
        "complete" -> {
            val u = uploads[id]?.takeIf { it.workspaceId == w.id } ?: throw Fail(404, "upload_not_found", "Start the upload again.")
            u.media?.let { return ok(mediaJson(it), 201) }
            if (u.data.size().toLong() != u.size) throw Fail(409, "upload_incomplete", "Not every part has arrived.")
            val file = ((r.jsonOrNull as? JsonArray)?.firstOrNull() as? JsonObject) ?: throw Fail(422, "invalid_input")
            val m = Media(newId(), w.id, file.s("filename") ?: "file", file.s("content_type") ?: "application/octet-stream", u.data.toByteArray(), days)
            media[m.id] = m
            u.media = m
            return ok(mediaJson(m), 201)
        }
    }
    throw Fail(400, "invalid_input", "Unknown upload step.")
}

/** Search words of [text]: lower case, without a plural s, without filler words. */
internal fun words(text: String): Set<String> =
    text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 1 && it !in FILLER }.map { if (it.length > 3) it.removeSuffix("s") else it }.toSet()

private fun Store.hit(e: Entity) = j("id" to e.id, "canonicalEntityId" to e.id, "name" to e.name, "description" to e.description,
    "ancestorPath" to ancestors(e).joinToString(" / ") { it.name }, "archived" to e.archived)

private fun Store.searchRoute(r: Req, w: Workspace): Resp? {
    fun pool(archived: Boolean) = entities.values.filter { it.workspaceId == w.id && (archived || !it.archived) }
    r.on("GET", "workspaces/*/search") {
        val q = (r.q("q") ?: "").trim().lowercase()
        val hits = pool(r.q("includeArchived") == "true").filter { q.isNotEmpty() && (q in it.name.lowercase() || q in it.description.lowercase()) }
        return ok(j("results" to hits.map { hit(it) }))
    }
    r.on("POST", "workspaces/*/search/semantic") {
        val b = r.json
        val query = words(b.str("query"))
        val ranked = pool(b["includeArchived"]?.let { (it as? JsonPrimitive)?.content } == "true")
            .map { it to (words("${it.name} ${it.description} ${it.notes} ${path(it)}") intersect query).size }
            .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }.take(b.long("limit")?.toInt() ?: 20)
        val id = newId()
        semantic[id] = ranked to (semanticFailures > 0)
        if (semanticFailures > 0) semanticFailures--
        return ok(j("semanticRequestId" to id), 202)
    }
    r.on("GET", "workspaces/*/search/semantic/*") { (_, id) ->
        val (hits, failed) = semantic[id] ?: throw Fail(404, "not_found")
        return ok(if (failed) j("status" to "failed") else j("status" to "complete", "results" to hits.map { hit(it) }))
    }
    return null
}

internal fun sha256(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
