/*
 * Serializable student record in which every field defaults when absent, and coursesCount is
 * stored apart from the courses list rather than derived from it.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable data class WaStudent(
    val id: String = "",
    val name: String = "",
    val avatar: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val courses: List<WaCourse> = emptyList(),
    val coursesCount: Int = 0,
    val online: Boolean = false,
    val lastSeenAt: String? = null
)
