package com.bridavio.app

import com.bridavio.app.data.OrganizingLocation

/**
 * Turns a per-location key function into a lookup by index into items.
 */
internal class OrganizingLocationKeyAt(
    private val key: (OrganizingLocation) -> Any,
    private val items: List<OrganizingLocation>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
