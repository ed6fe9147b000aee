/*
 * Keeps one server origin in private shared preferences and normalizes it through
 * normalizeHttpsOrigin on both save and load.
 */
package com.bridavio.app.data

import android.content.Context

/** Stores the HTTPS server origin, falling back to the non-blank build default. */
class PreferencesServerOriginStore(
    context: Context,
    private val buildDefault: String,
) : ServerOriginStore {
    private val preferences = context.getSharedPreferences(
        "server_configuration",
        Context.MODE_PRIVATE,
    )

    /**
     * A saved value wins over the default, and a value that fails normalization gives null instead
     * of an exception.
     */
    override fun load(): String? =
        (preferences.getString(KEY_ORIGIN, null)
            ?: buildDefault.takeIf(String::isNotBlank))
            ?.let { runCatching { normalizeHttpsOrigin(it) }.getOrNull() }

    override fun save(origin: String) {
        // Invalid input throws before apply runs, so nothing is written.
        preferences.edit().putString(KEY_ORIGIN, normalizeHttpsOrigin(origin)).apply()
    }

    override fun clear() {
        preferences.edit().remove(KEY_ORIGIN).apply()
    }

    companion object {
        private const val KEY_ORIGIN = "origin"

        fun normalizeHttpsOrigin(value: String): String {
            val url = BoxApi.requireOrigin(value)
            require(url.isHttps) { "Enter an HTTPS Box AI server address" }
            // trimEnd removes every trailing slash, so a string ending in '/' is stored without
            // it.
            return url.toString().trimEnd('/')
        }
    }
}
