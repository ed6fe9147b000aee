/*
 * Holds a single server origin in memory only, so it is lost with the instance.
 */
package com.bridavio.app.data

class MemoryServerOriginStore(
    initial: String? = null,
) : ServerOriginStore {
    private var origin: String? = initial

    override fun load(): String? = origin

    override fun save(origin: String) {
        // Saved values are normalized like the preferences-backed store's; the constructor's
        // initial value is stored unchanged.
        this.origin = PreferencesServerOriginStore.normalizeHttpsOrigin(origin)
    }

    override fun clear() {
        origin = null
    }
}
