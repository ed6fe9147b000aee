package com.bridavio.app.data

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.Request

class BoxApi(
  private val origin: HttpUrl,
  internal val json: Json,
) {
  suspend fun selectWorkspace(id: String) {
    // encodeToString makes the id a quoted JSON string, so quotes or backslashes in it cannot
    // break the request body.
    requestUnit("PUT", "api/v1/workspaces/selected", "{\"workspaceId\":${json.encodeToString(id)}}")
  }

  // Family workspaces decide by role; team workspaces ask the server for the effective grants.
  suspend fun canOrganize(workspace: Workspace): Boolean =
    when (workspace.mode) {
      "family" -> workspace.role in setOf("owner", "admin", "member")
      "team" -> get<TeamAccessEnvelope>("api/v1/workspaces/${workspace.id}/team-effective-capabilities")
        .effectiveAccess.grants.any { "mutate_assets" in it.capabilities }
      else -> false
    }

  // Walks every page of organizing targets, rejecting repeated cursors and pages whose
  // canSubmitWithoutLocation flag disagrees with the earlier ones.
  suspend fun organizingTargets(workspaceId: String): OrganizingTargets {
    val locations = linkedMapOf<String, OrganizingLocation>()
    val seenCursors = mutableSetOf<String>()
    var cursor: String? = null
    var canSubmitWithoutLocation: Boolean? = null
    while (true) {
      val builder = resolve("api/v1/workspaces/$workspaceId/organizing-targets").newBuilder()
        .addQueryParameter("limit", "100")
      val current = cursor
      if (current != null) builder.addQueryParameter("cursor", current)
      val url = builder.build()
      val page = execute<OrganizingTargets>(Request.Builder().url(url).get().build())
      // The check throws IllegalStateException, dropping the pages gathered so far, because mixing
      // pages with different flags would give an inconsistent result.
      check(canSubmitWithoutLocation == null || canSubmitWithoutLocation == page.canSubmitWithoutLocation) {
        "Organizing access changed. Reload the available locations."
      }
      canSubmitWithoutLocation = page.canSubmitWithoutLocation
      // A location id on a later page replaces the earlier entry but keeps its first position in
      // the order.
      page.locations.forEach { locations[it.id] = it }
      val next = page.nextCursor
      cursor = next
      // A cursor the server has already returned would repeat pages forever, so a repeat throws
      // instead; the first request has no cursor and is not in the set.
      check(next == null || seenCursors.add(next)) { "Invalid organizing location cursor" }
      if (next == null) break
    }
    // The loop always runs at least once, so the flag is set here; "== true" only turns the
    // nullable type into Boolean.
    return OrganizingTargets(
      locations.values.toList(),
      canSubmitWithoutLocation = canSubmitWithoutLocation == true,
    )
  }

  suspend fun searchInventory(workspaceId: String, query: String, includeArchived: Boolean): InventorySearchResponse {
    val url = resolve("api/v1/workspaces/$workspaceId/search").newBuilder()
      .addQueryParameter("q", query)
      .addQueryParameter("includeArchived", includeArchived.toString())
      .build()
    return execute(Request.Builder().url(url).get().build())
  }

  suspend fun scheduleSemanticSearch(
    workspaceId: String,
    query: String,
    includeArchived: Boolean,
  ): SemanticSearchSchedule =
    post(
      "api/v1/workspaces/$workspaceId/search/semantic",
      SemanticSearchRequest(query, includeArchived = includeArchived),
    )

  suspend fun semanticSearch(workspaceId: String, requestId: String): SemanticSearchResponse =
    get("api/v1/workspaces/$workspaceId/search/semantic/$requestId")

  suspend fun listInventory(
    workspaceId: String,
    contentSpaceId: String,
    query: String = "",
    archived: Boolean = false,
    cursor: String? = null,
  ): InventoryPage {
    val builder = origin.newBuilder()
      .addPathSegments("api/v1/workspaces/$workspaceId/inventory/entities")
      .addQueryParameter("contentSpaceId", contentSpaceId)
      .addQueryParameter("state", if (archived) "archived" else "active")
      .addQueryParameter("limit", "50")
    // A blank query sends no q parameter, and other queries are trimmed.
    if (query.isNotBlank()) builder.addQueryParameter("q", query.trim())
    if (cursor != null) builder.addQueryParameter("cursor", cursor)
    val url = builder.build()
    return execute(Request.Builder().url(url).get().build())
  }

  suspend fun inventory(workspaceId: String, entityId: String): InventoryEntity =
    get("api/v1/workspaces/$workspaceId/inventory/entities/$entityId")

  suspend fun createInventory(workspaceId: String, request: CreateInventoryRequest): InventoryEntity {
    // An invalid quantity throws IllegalArgumentException before any request is sent.
    require(StockQuantity.valid(request.quantity)) { "Invalid inventory count" }
    return post<InventoryMutation, CreateInventoryRequest>(
      "api/v1/workspaces/$workspaceId/inventory/entities",
      request,
    ).entity
  }
}
