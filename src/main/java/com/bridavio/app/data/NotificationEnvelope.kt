/*
 * Serializable holder pairing a list of product notifications with a separately supplied unread
 * count.
 */
package com.bridavio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationEnvelope(
    val notifications: List<ProductNotification>,
    val unreadCount: Int,
)
