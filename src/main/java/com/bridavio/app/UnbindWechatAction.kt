package com.bridavio.app

private class UnbindWechatAction(
    private val viewModel: AccountMethodsViewModel,
    private val current: AccountMethodsViewModel.Account
) {
    suspend inline operator fun invoke(client: NativeWechatClient, s: String, methods: VerifiedAccountMethods) {
        // Removing WeChat is only allowed when a phone number remains as a sign-in method
        require(methods.wechatBound && !methods.phone.isNullOrEmpty()) { viewModel.message(R.string.account_methods_need_phone) }
        // Reached only after require passes, so methods.phone here is never null or empty.
        viewModel.wechatBinding(current, true, methods.phone)
    }
}
