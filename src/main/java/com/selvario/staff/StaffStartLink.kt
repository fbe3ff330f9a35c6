/*
 * Serializable link entry; missing fields default to empty strings, order 1 and a null topic.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffStartLink(
    val meetingId: String = "",
    val order: Int = 1,
    val topic: String? = null,
    val url: String = "",
)
