/*
 * Pairs an attempt id and origin with the attempt's own in-memory staged session store.
 */
package com.bridavio.app

import com.bridavio.app.data.MemorySessionStore

data class NativeSessionAttempt(
    val id:Long,
    val origin:String,
    val stagedSessions:MemorySessionStore
)
