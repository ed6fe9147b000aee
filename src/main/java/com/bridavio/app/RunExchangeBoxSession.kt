/*
 * Forwards the pending registration and both callbacks unchanged to manager.exchangeBoxSession,
 * returning whatever it returns.
 */
package com.bridavio.app

internal suspend fun runExchangeBoxSession(
    manager: NativeAuthManager,
    registration: NativeAuthManager.PendingRegistration,
    success: () -> Unit,
    failure: (Throwable) -> Unit,
) = manager.exchangeBoxSession(registration, success, failure)
