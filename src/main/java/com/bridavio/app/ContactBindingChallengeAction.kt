package com.bridavio.app

import com.bridavio.app.data.ContactBindingChallenge

private class ContactBindingChallengeAction(
    private val current: AccountMethodsViewModel.Account,
    private val kind: String
) {
    /**
     * kind is fixed at construction, so only the bound value varies per call.
     */
    suspend inline operator fun invoke(bind: String): ContactBindingChallenge = current.api.startContactBinding(kind, bind)
}
