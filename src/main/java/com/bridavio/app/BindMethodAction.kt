package com.bridavio.app

private class BindMethodAction(
    private val id: AccountMethod,
    private val viewModel: AccountMethodsViewModel,
    private val current: AccountMethodsViewModel.Account
) {
    suspend inline operator fun invoke(client: NativeWechatClient, s: String, methods: VerifiedAccountMethods) {
        // Phone and Email share bindContact, and id is passed so it can tell them apart.
        when (id) {
            AccountMethod.Wechat -> viewModel.bindWechat(current, client, s, methods)
            AccountMethod.Phone, AccountMethod.Email -> viewModel.bindContact(current, client, s, methods, id)
        }
    }
}
