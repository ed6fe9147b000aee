package com.bridavio.app

import com.bridavio.app.data.OrganizingLocation

/**
 * Yields null for every location it is given.
 */
internal object OrganizingLocationNullKey : (OrganizingLocation) -> Nothing? {
    override fun invoke(item: OrganizingLocation): Nothing? = null
}
