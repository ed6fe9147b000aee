/*
 * OkHttp cookie jar that persists cookies for a single origin in a SessionStore, under the
 * origin's string form. URLs that differ from that origin in scheme, host or port are ignored on
 * both save and load. Saving merges incoming cookies into the stored set, and loading returns
 * unexpired stored cookies that match the request.
 */
package com.bridavio.app.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class OriginCookieJar(
    private val origin: HttpUrl,
    private val store: SessionStore,
) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (!sameOrigin(url)) return
        val now = System.currentTimeMillis()
        // Stored cookies are keyed by name, domain and path; expired incoming cookies delete their entry.
        val map = store.load(origin.toString()).associateBy { "${it.name}|${it.domain}|${it.path}" }.toMutableMap()
        cookies.forEach { cookie ->
            val stored = StoredCookie.from(cookie)
            val key = "${stored.name}|${stored.domain}|${stored.path}"
            if (stored.expiresAt <= now) map.remove(key) else map[key] = stored
        }
        // Also prunes stored cookies that expired since the last save, not only the incoming ones.
        store.save(origin.toString(), map.values.filter { it.expiresAt > now })
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        if (!sameOrigin(url)) return emptyList()
        val now = System.currentTimeMillis()
        // Expired entries are filtered out here but left in the store until the next save prunes
        // them.
        return store.load(origin.toString()).filter { it.expiresAt > now }.map(StoredCookie::toCookie).filter { it.matches(url) }
    }

    private fun sameOrigin(url: HttpUrl) = url.scheme == origin.scheme && url.host == origin.host && url.port == origin.port
}
