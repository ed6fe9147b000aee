package com.bridavio.app

import kotlin.Result
import kotlin.jvm.internal.Ref

private suspend fun NativeWechatClient.revokeRefresh(refresh: Ref.ObjectRef<String?>): Result<Unit> = runCatching { revoke(refresh.element) }
