package com.bridavio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.CheckoutSummary
import com.bridavio.app.data.InventoryAction
import com.bridavio.app.data.PrivateRequestScope
import com.bridavio.app.data.ReturnRequest
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var api: BoxApi? = null
    private val _state = MutableStateFlow<AppState>(AppState.StartPrompt)
    private val privateScope = PrivateRequestScope()

    fun undoAction(action: InventoryAction) = mutate { ready ->
        val current = ready.actions.firstOrNull { it.id == action.id }
        // Only the action with the matching id is marked "undone"; the rest keep their status.
        val actions = ready.actions.map { if (it.id == action.id) it.copy(status = "undone") else it }
        val items = ready.items.map { item ->
            val before = current?.beforeState?.objectOrNull
            // Items stay untouched when the action is not in the list or carries no before state.
            if (item.id != current?.entityId || before == null) {
                item
            } else {
                item.copy(
                    state = before.string("state") ?: item.state,
                    containerId = if (before.containsKey("parent_id")) before.string("parent_id") else item.containerId,
                    containerLabel = if (before.containsKey("parent_id")) before.string("parent_name") else item.containerLabel,
                    quantity = before.double("quantity") ?: item.quantity,
                )
            }
        }
        ready.copy(actions = actions, items = items, message = "Undone")
    }

    fun acknowledgeCheckout(checkout: CheckoutSummary) =
        updateCustody(checkout) { api, ready ->
            api.acknowledgeCheckout(ready.workspace.id, checkout.checkoutId)
        }

    fun returnCheckout(checkout: CheckoutSummary) =
        updateCustody(checkout) { api, ready ->
            api.returnCheckout(
                workspaceId = ready.workspace.id,
                checkoutId = checkout.checkoutId,
                request = ReturnRequest(checkout.entityId, checkout.locationId, note = null),
            )
        }

    private fun updateCustody(
        expectedCheckout: CheckoutSummary,
        mutation: suspend (BoxApi, AppState.Ready) -> Unit,
    ) = launch {
        // Does nothing unless the state is Ready with a selected entity.
        val ready = _state.value as? AppState.Ready ?: return@launch
        val entity = ready.selected ?: return@launch
        val request = privateScope.snapshot()
        _state.value = ready.copy(isBusy = true, message = null)
        try {
            // A missing client throws here and is reported through fail like any request error.
            val client = requireNotNull(api)
            mutation(client, ready)
            // Re-fetch the entity and its custody after the change so both reflect the server's
            // result.
            val updatedEntity = client.inventory(ready.workspace.id, entity.id)
            val custody = client.custodyHistory(ready.workspace.id, entity.id)
            // Re-read the state, since it may have changed while the requests were suspended.
            val latest = _state.value as? AppState.Ready
                ?: return@launch
            // Ignore the result if a newer request, selection or checkout has taken over.
            if (!privateScope.isCurrent(request) || latest.selected?.id != entity.id ||
                latest.custody?.currentCheckout?.checkoutId != expectedCheckout.checkoutId
            ) return@launch
            _state.value = latest.copy(
                isBusy = false,
                selected = updatedEntity,
                custody = custody,
                items = latest.items.map { if (it.id == updatedEntity.id) updatedEntity else it },
                message = "Custody updated",
            )
        } catch (error: Throwable) {
            fail(error, request)
        }
    }

    fun resolveQrToken(token: String) = launch {
        val ready = _state.value as? AppState.Ready ?: return@launch
        val request = privateScope.snapshot()
        try {
            val target = api!!.resolveQrLabel(ready.workspace.id, token)
            val latest = _state.value as? AppState.Ready ?: return@launch
            // Drop the result if a newer request started or the workspace changed meanwhile.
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
            // Consume the resolved label and show the fetched entity before selecting it.
            _state.value = latest.copy(qrTarget = null, selected = entity)
            selectItem(entity)
        } catch (error: Throwable) {
            fail(error, request)
        }
    }

}
