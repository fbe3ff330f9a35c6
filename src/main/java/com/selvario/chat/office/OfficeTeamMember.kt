/*
 * Serializable per-member state; fields absent from input decode to defaults, and avatar is the
 * only nullable field.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class OfficeTeamMember(
    val userId: String = "",
    val name: String = "",
    val avatar: String? = null,
    val office: Boolean = false,
    val listed: Boolean = false,
    val paused: Boolean = false,
    val waiting: Int = 0,
)
