package com.bridavio.app.data

/** Generation counter; invalidate() makes earlier snapshots stale. */
class PrivateRequestScope {
    private var generation = 0L

    fun snapshot(): Long = generation

    fun invalidate() {
        generation += 1L
    }

    /**
     * False once invalidate() has run after this snapshot was taken.
     */
    fun isCurrent(snapshot: Long): Boolean = snapshot == generation
}
