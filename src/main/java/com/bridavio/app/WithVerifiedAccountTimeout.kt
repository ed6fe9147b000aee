package com.bridavio.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

private class WithVerifiedAccountTimeout(val token: NativeWechatTokens) {
    /**
     * Null means revoke exceeded 3,000 ms, and a thrown error returns as Result.failure.
     */
    suspend inline operator fun invoke(scope: CoroutineScope): Result<Unit>? = withTimeoutOrNull(3_000) {
        runCatching { token.revoke() }
    }
}
