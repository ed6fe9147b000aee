package com.bridavio.app.data

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Keeps each origin's cookies in the app's private preferences, so a session survives restarts.
 * Nothing is cached here: several instances live at once, so every load reads the stored value.
 */
class KeystoreSessionStore(context: Context) : SessionStore {
    private val preferences = context.getSharedPreferences("box_sessions", Context.MODE_PRIVATE)
    private val serializer = ListSerializer(StoredCookie.serializer())
    private val json = Json { ignoreUnknownKeys = true }

    // A missing or unreadable entry loads as no cookies.
    override fun load(origin: String): List<StoredCookie> =
        preferences.getString(origin, null)
            ?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }
            .orEmpty()

    override fun save(origin: String, cookies: List<StoredCookie>) {
        preferences.edit().putString(origin, json.encodeToString(serializer, cookies)).commit()
    }

    override fun clear(origin: String) {
        preferences.edit().remove(origin).commit()
    }
}
