package com.bridavio.app.data

// Persistencia del origin del servidor BridaVio.
interface ServerOriginStore {
    /**
     * Result is nullable; callers must handle having no origin available.
     */
    fun load(): String?
    fun save(origin: String)
    fun clear()
}
