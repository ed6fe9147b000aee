package com.bridavio.app

import kotlinx.coroutines.CoroutineScope

private class StartBlockAction(
    private val block: suspend AccountMethodsViewModel.Account.() -> Unit,
    private val current: AccountMethodsViewModel.Account
) {
    /**
     * Runs block with current as receiver, in the caller's coroutine.
     */
    suspend inline operator fun invoke(scope: CoroutineScope) {
        block(current)
    }
}
