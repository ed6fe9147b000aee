// Stand-in (test double) for the app server's organizing features: organizing targets and
// activities, video scans, assistant sessions/turns and AI plans. What a model would do is
// computed plainly from the request's words and chosen location. Not the real server.
package standin

import kotlinx.serialization.json.JsonObject

internal val FILLER = setOf(
    "put", "add", "place", "store", "move", "keep", "file", "please", "the", "a", "an", "my", "our", "some", "these", "this",
    "that", "those", "it", "them", "here", "there", "away", "new", "i", "we", "want", "would", "like", "can", "you", "could",
    "also", "of", "to", "is", "are", "me", "help", "organize", "organise",
)
private val PLACE_WORDS = setOf("in", "into", "on", "onto", "under", "inside", "at", "to", "near", "beside", "behind", "next", "from")

/**
 * The items a request names, with a count when one is given: "Add 3 AA batteries and a torch to
 * the drawer" gives ("AA batteries", "3") and ("torch", null). Words after a place word ("in",
 * "to", ...) name a place, not an item, and are dropped (the place is the chosen location).
 */
fun requestItems(text: String): List<Pair<String, String?>> =
    text.split('\n', ',', ';').flatMap { it.split(Regex("\\s+(?:and|&)\\s+", RegexOption.IGNORE_CASE)) }.mapNotNull { part ->
        val words = part.trim().split(Regex("\\s+")).map { it.trim('.', '!', '?', '"', '\'', ':', '(', ')') }.filter { it.isNotEmpty() }
        var end = words.size
        for (i in words.indices) if (words[i].lowercase() in PLACE_WORDS && words.take(i).any { it.lowercase() !in FILLER }) { end = i; break }
        val kept = words.take(end).filter { it.lowercase() !in FILLER && it.lowercase() !in PLACE_WORDS }
        val count = kept.firstOrNull { w -> w.all(Char::isDigit) }
        kept.filter { it != count }.joinToString(" ").takeIf { it.isNotBlank() }?.let { it to count?.trimStart('0')?.ifEmpty { "0" } }
    }

private fun Store.location(w: Workspace, id: String?): Entity? = id?.let { destination(w, it) }

private fun Store.scanJson(s: Scan) = j(
    "id" to s.id, "workspaceId" to s.workspaceId, "selectedLocationId" to s.locationId, "status" to s.status,
    "progress" to j("total" to s.total, "completed" to s.done), "error" to s.error, "createdAt" to s.createdAt, "updatedAt" to s.updatedAt,
    "resultingScanRecordIds" to s.createdIds, "videoAnalysis" to s.analysis,
)

private fun messageJson(m: Message) = j("id" to m.id, "sessionId" to m.sessionId, "ordinal" to m.ordinal, "role" to m.role, "text" to m.text, "createdAt" to m.createdAt)

private fun turnJson(t: Turn) = j(
    "id" to t.id, "sessionId" to t.session.id, "sourceUserMessageId" to t.userMessage.id, "state" to t.state,
    "inputKind" to (t.media.firstOrNull()?.second ?: "text"), "selectedLocationId" to t.locationId, "jobId" to "job-${t.id}",
    "errorCode" to t.errorCode, "version" to t.version, "createdAt" to t.createdAt, "updatedAt" to t.updatedAt,
    "startedAt" to t.completedAt, "completedAt" to t.completedAt, "hasUserText" to !t.text.isNullOrBlank(),
    "userMessage" to messageJson(t.userMessage), "assistantMessage" to t.assistantMessage?.let { messageJson(it) },
    "media" to t.media.map { j("mediaId" to it.first, "kind" to it.second) },
)

private fun Store.sessionJson(c: ChatSession) = j(
    "id" to c.id, "workspaceId" to c.workspaceId, "title" to c.title, "selectedLocationId" to c.locationId, "state" to "active",
    "version" to c.version, "createdAt" to c.createdAt, "updatedAt" to c.updatedAt, "messages" to c.messages.map { messageJson(it) },
    "latestTurn" to c.turns.lastOrNull()?.let { turnJson(it) },
)

private fun Store.planJson(p: Plan) = j(
    "id" to p.id, "sourceTurnId" to p.turn.id, "risk" to "low", "state" to p.state, "version" to p.version, "summary" to p.summary,
    "presentation" to j("steps" to p.steps.mapIndexed { i, s -> j("ordinal" to i + 1, "label" to s.label, "affectedEntityId" to s.entityId) },
        "recovery" to "Each change can be undone from the item's history."),
    "outcome" to p.outcome, "targetVersions" to p.targets.map { (id, v) -> j("entityId" to id, "expectedVersion" to v) }, "expiresAt" to p.expiresAt,
)

internal fun Store.organizingRoute(r: Req, w: Workspace, u: User): Resp? {
    val ws = "workspaces/*/"
    r.on("GET", ws + "organizing-targets") {
        val all = entities.values.filter { it.workspaceId == w.id && it.kind == "location" && !it.archived }.sortedBy { path(it).lowercase() }
        val (slice, next) = page(all, r, 100)
        return ok(j("locations" to slice.map { l ->
            j("id" to l.id, "parentId" to l.parentId, "name" to l.name, "path" to path(l),
                "containsOtherItems" to entities.values.any { it.parentId == l.id && it.kind == "item" && !it.archived })
        }, "nextCursor" to next, "canSubmitWithoutLocation" to canSubmitWithoutLocation))
    }
    r.on("GET", ws + "organizing-activities") {
        val items = chats.values.filter { it.workspaceId == w.id }.map { c ->
            Triple(c.updatedAt, j("id" to c.id, "kind" to "conversation", "title" to (c.title ?: "Organizing"), "status" to (c.turns.lastOrNull()?.state ?: "queued"),
                "locationLabel" to c.locationId?.let { entities[it] }?.let { path(it) }, "updatedAt" to c.updatedAt), c.id)
        } + scans.values.filter { it.workspaceId == w.id && it.status != "draft" }.map { s ->
            Triple(s.updatedAt, j("id" to s.id, "kind" to "spatial_video", "title" to (s.inputs.firstOrNull { it.first == "text" }?.second ?: "Video scan"),
                "status" to s.status, "locationLabel" to s.locationId?.let { entities[it] }?.let { path(it) }, "updatedAt" to s.updatedAt), s.id)
        }
        val (slice, next) = page(items.sortedByDescending { it.first }, r, 50)
        return ok(j("items" to slice.map { it.second }, "nextCursor" to next))
    }
    // Video scans: draft -> inputs -> submit (processing) -> the first poll finishes it.
    r.on("POST", ws + "scans") {
        val s = Scan(newId(), w.id, location(w, r.json.s("selectedLocationId"))?.id, u.id).also { scans[it.id] = it }
        return ok(j("scan" to scanJson(s)), 201)
    }
    fun scan(id: String) = scans[id]?.takeIf { it.workspaceId == w.id } ?: throw Fail(404, "not_found")
    r.on("POST", ws + "scans/*/inputs") { (_, id) ->
        val s = scan(id).takeIf { it.status == "draft" } ?: throw Fail(409, "scan_submitted", "This scan was already submitted.")
        val b = r.json
        when (b.str("kind")) {
            "text" -> s.inputs += "text" to (b.s("text")?.takeIf { it.isNotBlank() } ?: throw Fail(422, "invalid_input"))
            "video" -> s.inputs += "video" to (b.s("mediaId")?.takeIf { media[it]?.contentType?.startsWith("video/") == true } ?: throw Fail(422, "invalid_media", "Upload a video first."))
            else -> throw Fail(422, "invalid_input", "Unknown input kind.")
        }
        s.updatedAt = iso()
        return ok(j("scan" to scanJson(s)))
    }
    r.on("POST", ws + "scans/*/submit") { (_, id) ->
        val s = scan(id)
        if (s.status !in setOf("draft", "failed")) return ok(j("scan" to scanJson(s)))
        if (s.inputs.none { it.first == "video" }) throw Fail(422, "video_required", "Add a video first.")
        s.status = "processing"; s.error = null; s.updatedAt = iso()
        s.analysis = j("state" to "processing", "tree" to scanTree(s, w, false))
        s.total = s.inputs.size; s.done = 0
        return ok(j("scan" to scanJson(s)))
    }
    r.on("GET", ws + "scans/*") { (_, id) -> val s = scan(id); if (s.status == "processing") finishScan(s, w); return ok(j("scan" to scanJson(s))) }

    // Assistant sessions and turns: a turn is queued, and the first read of it works it out.
    r.on("POST", ws + "assistant/sessions") {
        val b = r.json
        val c = ChatSession(newId(), w.id, b.s("title")?.take(80), location(w, b.s("selectedLocationId"))?.id, u.id).also { chats[it.id] = it }
        val first = b.obj("firstTurn") ?: return ok(j("session" to sessionJson(c)), 201)
        val t = newTurn(c, w, first)
        return ok(j("turn" to turnJson(t), "pollUrl" to "/api/v1/workspaces/${w.id}/assistant/sessions/${c.id}/turns/${t.id}"), 201)
    }
    fun chat(id: String) = chats[id]?.takeIf { it.workspaceId == w.id } ?: throw Fail(404, "not_found")
    r.on("GET", ws + "assistant/sessions/*") { (_, id) -> return ok(j("session" to sessionJson(chat(id)))) }
    r.on("POST", ws + "assistant/sessions/*/turns") { (_, id) ->
        val c = chat(id)
        val t = newTurn(c, w, r.json)
        return ok(j("turn" to turnJson(t), "pollUrl" to "/api/v1/workspaces/${w.id}/assistant/sessions/${c.id}/turns/${t.id}"), 201)
    }
    r.on("GET", ws + "assistant/sessions/*/turns/*") { (_, id, tid) ->
        val t = chat(id).turns.firstOrNull { it.id == tid } ?: throw Fail(404, "not_found")
        if (t.state == "queued") finishTurn(t, w)
        return ok(j("turn" to turnJson(t)))
    }
    fun plan(turnId: String) = plans[turnId]?.takeIf { it.workspaceId == w.id } ?: throw Fail(404, "plan_not_found", "This request has no plan.")
    r.on("GET", ws + "assistant/turns/*/plan") { (_, tid) -> return ok(j("plan" to planJson(plan(tid)))) }

    // AI plans: confirm-and-execute, or confirmation then execute; reject.
    fun planById(id: String) = plans.values.firstOrNull { it.id == id && it.workspaceId == w.id } ?: throw Fail(404, "plan_not_found")
    fun pending(p: Plan, version: Long?) {
        if (p.state != "pending_confirmation") throw Fail(409, "plan_not_pending", "This plan was already handled.")
        if (version != p.version) conflict()
    }
    r.on("POST", ws + "ai-plans/*/confirm-and-execute") { (_, id) ->
        if (!combinedPlanEndpoint) throw Fail(404, "api_not_found", "No such endpoint.")
        val p = planById(id)
        val b = r.json
        pending(p, b.long("expectedVersion"))
        return execute(p, b, "expectedTargetVersions", u)
    }
    r.on("POST", ws + "ai-plans/*/confirmation") { (_, id) ->
        val p = planById(id)
        pending(p, r.json.long("expectedVersion"))
        p.confirmationToken = secret()
        return ok(j("plan" to planJson(p), "confirmationToken" to p.confirmationToken))
    }
    r.on("POST", ws + "ai-plans/*/execute") { (_, id) ->
        val p = planById(id)
        val b = r.json
        pending(p, b.long("planVersion"))
        if (p.confirmationToken == null || b.s("confirmationToken") != p.confirmationToken) throw Fail(409, "confirmation_required", "Confirm the plan again.")
        return execute(p, b, "expectedTargetVersions", u)
    }
    r.on("POST", ws + "ai-plans/*/reject") { (_, id) ->
        val p = planById(id)
        pending(p, r.json.long("expectedVersion"))
        p.state = "rejected"; p.version++
        return ok(j("plan" to planJson(p)))
    }
    return null
}

private fun Store.newTurn(c: ChatSession, w: Workspace, b: JsonObject): Turn {
    val attached = (b["media"] as? kotlinx.serialization.json.JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { m ->
        val id = m.str("mediaId")
        if (media[id]?.workspaceId != w.id) throw Fail(422, "invalid_media", "The attached file is missing.")
        id to m.str("kind")
    }
    val text = b.s("text")?.trim()?.takeIf { it.isNotEmpty() }
    if (text == null && attached.isEmpty()) throw Fail(422, "invalid_input", "Say what to organize.")
    val location = location(w, b.s("selectedLocationId"))
    if (location == null && !canSubmitWithoutLocation) throw Fail(422, "location_required", "Choose a location.")
    val msg = Message(newId(), c.id, c.messages.size + 1L, "user", text ?: "").also { c.messages += it }
    return Turn(newId(), c, msg, text, attached, location?.id).also { c.turns += it; c.updatedAt = it.createdAt; c.version++ }
}

/** Works out a queued turn: a plan for the items its words name, or a question when it names none. */
private fun Store.finishTurn(t: Turn, w: Workspace) {
    val c = t.session
    val loc = t.locationId?.let { entities[it] }
    val where = loc?.name ?: "the top level"
    val items = requestItems(t.text ?: "")
    val steps = items.mapNotNull { (name, count) ->
        val existing = entities.values.firstOrNull { it.workspaceId == w.id && it.kind == "item" && !it.archived && it.name.equals(name, true) }
        when {
            existing == null -> PlanStep("create", name, count, null, loc?.id, "Add ${count?.let { "$it × " } ?: ""}$name to $where")
            existing.parentId == loc?.id -> null
            else -> PlanStep("move", existing.name, null, existing.id, loc?.id, "Move ${existing.name} to $where")
        }
    }
    val reply = when {
        items.isEmpty() -> {
            t.state = "failed"; t.errorCode = "assistant_needs_clarification"
            val what = t.media.firstOrNull()?.second?.let { "this $it" } ?: "this"
            "Which item should I add to $where? Name it, and I will plan the change for $what."
        }
        steps.isEmpty() -> { t.state = "no_op"; "${items.joinToString(", ") { it.first }} ${if (items.size == 1) "is" else "are"} already in $where." }
        else -> {
            t.state = "completed"
            val targets = (steps.mapNotNull { it.entityId } + listOfNotNull(loc?.id)).distinct().associateWith { entities.getValue(it).version }
            val summary = steps.joinToString("; ") { it.label }
            plans[t.id] = Plan(newId(), w.id, t, steps, targets, summary)
            "I can do this: $summary. Review the plan and confirm."
        }
    }
    t.assistantMessage = Message(newId(), c.id, c.messages.size + 1L, "assistant", reply).also { c.messages += it }
    t.version++; t.completedAt = iso(); t.updatedAt = t.completedAt!!; c.updatedAt = t.updatedAt
}

private fun Store.execute(p: Plan, b: JsonObject, targetsField: String, u: User): Resp {
    val sent = (b[targetsField] as? kotlinx.serialization.json.JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        .associate { it.str("entityId") to (it.long("expectedVersion") ?: -1) }
    if (sent != p.targets) conflict()
    if (p.targets.any { (id, v) -> entities[id]?.let { it.version != v || it.archived } != false }) {
        p.state = "conflicted"; p.version++
        throw Fail(409, "plan_conflicted", "The inventory changed since this plan was made.")
    }
    val outcome = p.steps.mapIndexed { i, s ->
        val loc = s.locationId?.let { entities[it] }
        val e = if (s.op == "create") {
            Entity(newId(), p.workspaceId, workspaces.getValue(p.workspaceId).contentSpaceId, "item", s.name, loc?.id).also {
                if (s.quantity != null) { it.trackingMode = "count"; it.quantity = s.quantity }
                entities[it.id] = it; created(it, u.id, "assistant")
            }
        } else entities.getValue(s.entityId!!).also { e -> mutate(e, null, "move", u.id, "assistant") { e.parentId = loc?.id } }
        j("ordinal" to i + 1, "state" to "applied", "label" to s.label, "inventoryPlacement" to j("entityId" to e.id, "name" to e.name,
            "ancestors" to ancestors(e).map { a -> j("id" to a.id, "name" to a.name) }, "change" to if (s.op == "create") "added" else "moved")) to e.id
    }
    p.outcome = j("steps" to outcome.map { it.first }, "affectedLinks" to outcome.map { j("id" to it.second, "kind" to "inventory") })
    p.state = "executed"; p.version++
    return ok(j("planId" to p.id, "state" to p.state))
}

/** The result tree of a scan: its location, then each item its text inputs name. */
private fun Store.scanTree(s: Scan, w: Workspace, save: Boolean): List<JsonObject> {
    val loc = s.locationId?.let { entities[it] }
    val names = s.inputs.filter { it.first == "text" }.flatMap { requestItems(it.second) }.map { it.first }.distinctBy { it.lowercase() }
    val root = loc?.let { listOf(j("id" to "node-${it.id}", "depth" to 0, "name" to it.name, "disposition" to "existing", "matchedEntityId" to it.id)) } ?: emptyList()
    return root + names.mapIndexed { i, name ->
        var match = entities.values.firstOrNull { it.workspaceId == w.id && it.parentId == loc?.id && !it.archived && it.name.equals(name, true) }
        val disposition = if (match != null && match.id !in s.createdIds) "existing" else "create_provisional"
        if (save && match == null) match = Entity(newId(), w.id, w.contentSpaceId, "item", name, loc?.id).also {
            entities[it.id] = it; created(it, s.userId, "scan"); s.createdIds += it.id
        }
        j("id" to "node-${s.id.take(8)}-$i", "depth" to if (loc == null) 0 else 1, "name" to name, "disposition" to disposition, "matchedEntityId" to match?.id)
    }
}

private fun Store.finishScan(s: Scan, w: Workspace) {
    s.updatedAt = iso()
    if (scanFailures > 0) {
        scanFailures--
        s.status = "failed"; s.error = j("code" to "video_analysis_failed", "retryable" to true)
        s.analysis = j("state" to "failed", "tree" to scanTree(s, w, false))
        return
    }
    val visualOnly = s.inputs.none { it.first == "text" }
    s.analysis = j("state" to if (visualOnly) "completed_degraded" else "completed", "degradedCodes" to listOfNotNull("visual_only".takeIf { visualOnly }),
        "tree" to scanTree(s, w, true))
    s.status = "completed"; s.done = s.total
}
