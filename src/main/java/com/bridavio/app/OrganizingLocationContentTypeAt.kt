package com.bridavio.app

import com.bridavio.app.data.OrganizingLocation

/**
 * Turns a per-location content type function into a lookup by index into items.
 */
internal class OrganizingLocationContentTypeAt(
    private val contentType: (OrganizingLocation) -> Any?,
    private val items: List<OrganizingLocation>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
