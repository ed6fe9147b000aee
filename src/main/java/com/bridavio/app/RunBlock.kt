package com.bridavio.app

/**
 * Runs the block once in the caller's coroutine; exceptions propagate unchanged.
 */
internal suspend fun runBlock(block: suspend () -> Unit) {
    block()
}
