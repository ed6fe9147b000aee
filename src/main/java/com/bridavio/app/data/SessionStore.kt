package com.bridavio.app.data

// Persistencia de cookies por origin.
interface SessionStore {
    // Devuelve las cookies guardadas para el origin dado.
    fun load(origin: String): List<StoredCookie>

    // Persiste el conjunto de cookies para el origin.
    fun save(origin: String, cookies: List<StoredCookie>)

    // Borra las cookies del origin dado.
    fun clear(origin: String)
}
