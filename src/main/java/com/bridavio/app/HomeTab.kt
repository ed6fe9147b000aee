/*
 * Six home tabs, whose ordinals follow this declaration order.
 */
package com.bridavio.app

internal enum class HomeTab {
    Inventory,
    Scan,
    Search,
    Activity,
    Alerts,
    Settings,
}
