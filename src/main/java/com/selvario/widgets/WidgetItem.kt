package com.selvario.widgets

import kotlinx.serialization.Serializable

/**
 * One row in a widget list.
 */
@Serializable
data class WidgetItem(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val time: String? = null,
    val unread: Int = 0,
    val avatar: String? = null,
    val kind: String = "",
    val open: AppOpen,
)
