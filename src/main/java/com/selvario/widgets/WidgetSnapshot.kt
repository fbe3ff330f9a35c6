package com.selvario.widgets

import kotlinx.serialization.Serializable

/**
 * Compact description of what the widget should display.
 */
@Serializable
data class WidgetSnapshot(
    val updatedAt: Long = 0,
    val loggedIn: Boolean = false,
    val notifications: List<WidgetItem> = emptyList(),
    /** Number of notifications that are still unread. */
    val unreadNotifications: Int = 0,
    val notices: List<WidgetItem> = emptyList(),
    val chats: List<WidgetItem> = emptyList(),
    /** Number of chats with an unread incoming message. */
    val unreadChats: Int = 0,
    val uploads: List<WidgetItem> = emptyList(),
    /** The day the [uploads] list belongs to. */
    val uploadsDay: String? = null,
)
