/*
 * Models the app's top-level screen state as a closed set of immutable variants, from startup
 * through sign-in and workspace selection to the working inventory view. Each variant carries only
 * the data its stage needs, and the optional message fields hold text to show with that stage.
 * Ready holds the whole inventory session and gives defaults to everything but the user,
 * workspace, workspace list and server origin.
 */
package com.bridavio.app

import com.bridavio.app.data.AiPlan
import com.bridavio.app.data.AssistantMessage
import com.bridavio.app.data.AssistantTurn
import com.bridavio.app.data.CustodyHistory
import com.bridavio.app.data.EntityTags
import com.bridavio.app.data.InventoryAction
import com.bridavio.app.data.InventoryAttachment
import com.bridavio.app.data.InventoryEntity
import com.bridavio.app.data.InventoryTag
import com.bridavio.app.data.OrganizingActivity
import com.bridavio.app.data.OrganizingTargets
import com.bridavio.app.data.ProductNotification
import com.bridavio.app.data.ResolvedLabelTarget
import com.bridavio.app.data.ScanDraft
import com.bridavio.app.data.StocktakeCampaign
import com.bridavio.app.data.UndoEligibility
import com.bridavio.app.data.User
import com.bridavio.app.data.Workspace
import com.bridavio.app.data.WorkspaceInvitation

/**
 * Being sealed, every variant is declared here, so a when over AppState can be exhaustive, and
 * adding a variant makes each such when handle it.
 */
sealed interface AppState {
    data object Starting : AppState
    data class ConfigurationRequired(val message: String? = null) : AppState
    data class SignedOut(val serverOrigin: String, val message: String? = null) : AppState
    data class RegistrationRequired(
        val termsVersion: String,
        val privacyVersion: String,
        val message: String? = null,
    ) : AppState
    /**
     * invitations, busy and pendingWorkspaceId default to an empty list, false and null, so this
     * state can be built from the user and workspaces alone.
     */
    data class WorkspaceChoice(
        val user: User,
        val workspaces: List<Workspace>,
        val message: String? = null,
        val invitations: List<WorkspaceInvitation> = emptyList(),
        val busy: Boolean = false,
        val pendingWorkspaceId: String? = null,
    ) : AppState
    /**
     * Unlike the other stages, message here is required rather than optional.
     */
    data class WorkspaceUnavailable(val user: User, val message: String) : AppState
    /**
     * loading defaults to true, so a newly built Ready starts as loading, with empty lists and
     * null selections. As a data class it is updated through copy, and its generated equals
     * compares attachmentImages' byte arrays by reference, not by content.
     */
    data class Ready(
        val user: User,
        val workspace: Workspace,
        val workspaces: List<Workspace>,
        val serverOrigin: String,
        val items: List<InventoryEntity> = emptyList(),
        val nextCursor: String? = null,
        val canOrganize: Boolean = false,
        val organizingTargets: OrganizingTargets? = null,
        val search: InventorySearch = InventorySearch(),
        val archived: Boolean = false,
        val loading: Boolean = true,
        val selected: InventoryEntity? = null,
        val tags: List<InventoryTag> = emptyList(),
        val entityTags: EntityTags? = null,
        val history: List<InventoryAction> = emptyList(),
        val undoEligibility: Map<String, UndoEligibility> = emptyMap(),
        val attachments: List<InventoryAttachment> = emptyList(),
        val attachmentImages: Map<String, ByteArray> = emptyMap(),
        val custody: CustodyHistory? = null,
        val scan: ScanDraft? = null,
        val assistantMessages: List<AssistantMessage> = emptyList(),
        val assistantTurn: AssistantTurn? = null,
        val organizingUpload: OrganizingUploadProgress? = null,
        val acceptedOrganizingSubmission: String? = null,
        val aiPlan: AiPlan? = null,
        val planReadFailed: Boolean = false,
        val activities: List<OrganizingActivity> = emptyList(),
        val notifications: List<ProductNotification> = emptyList(),
        val unreadCount: Int = 0,
        val stocktakes: List<StocktakeCampaign> = emptyList(),
        val qrTarget: ResolvedLabelTarget? = null,
        val busy: Boolean = false,
        val message: String? = null,
    ) : AppState
}
