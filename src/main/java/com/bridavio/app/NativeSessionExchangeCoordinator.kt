/*
 * Allows only one session exchange attempt at a time. begin hands out a numbered attempt with a
 * private staging store. publish copies that attempt's staged sessions into the destination only
 * while it is still the active attempt.
 */
package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.MemorySessionStore
import com.bridavio.app.data.SessionStore

class NativeSessionExchangeCoordinator(
    private val destination:SessionStore
) {
    private var nextId = 0L
    private var activeId:Long? = null

    fun begin(origin:String):NativeSessionAttempt? = synchronized(this) {
        // Returns null while another attempt is active, rather than replacing that attempt.
        if (activeId != null) return null
        val attempt = NativeSessionAttempt(
            ++nextId,
            BoxApi.requireOrigin(origin).toString(),
            MemorySessionStore()
        )
        activeId = attempt.id
        return attempt
    }

    @Synchronized
    fun isCurrent(attempt:NativeSessionAttempt):Boolean =
        activeId == attempt.id

    fun publish(attempt:NativeSessionAttempt):Boolean = synchronized(this) {
        if (activeId != attempt.id) return false
        destination.save(attempt.origin, attempt.stagedSessions.load(attempt.origin))
        activeId = null
        return true
    }

    @Synchronized
    fun release(attempt:NativeSessionAttempt) {
        if (activeId == attempt.id) activeId = null
    }

    @Synchronized
    fun invalidate() {
        nextId += 1
        // Clearing activeId makes every outstanding attempt fail isCurrent and publish.
        activeId = null
    }
}
