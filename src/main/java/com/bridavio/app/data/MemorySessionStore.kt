/*
 * Keeps session cookies in an in-memory map keyed by origin string.
 */
package com.bridavio.app.data

class MemorySessionStore : SessionStore {
    private val values = mutableMapOf<String, List<StoredCookie>>()

    /**
     * An origin with nothing saved returns an empty list, not null.
     */
    override fun load(origin: String): List<StoredCookie> = values[origin].orEmpty()

    override fun save(origin: String, cookies: List<StoredCookie>) {
        // A save replaces that origin's whole cookie list rather than merging.
        values[origin] = cookies
    }

    override fun clear(origin: String) {
        values.remove(origin)
    }
}
