/*
 * Serializable record of one class session's details, marking settings and tallies, with a derived
 * open check.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields.
 */
@Serializable
data class ClassSession(
    val id: String = "",
    val kind: String = "course",
    val refId: String = "",
    val title: String = "",
    val topic: String = "",
    val day: String = "",
    val tz: String = "",
    val startsAt: String? = null,
    val endsAt: String? = null,
    val room: String = "",
    val teacherId: String? = null,
    val teacherName: String = "",
    val mode: String = "roll",
    val unmarked: String = "present",
    val status: String = "open",
    val expected: Int = 0,
    val partial: Boolean = false,
    val counts: ClassCounts = ClassCounts(),
    val closedAt: String? = null,
    val canMark: Boolean = false,
    val door: DoorCode? = null
) {
    /**
     * Only the exact, case-sensitive status "open" counts as open.
     */
    val isOpen get() = status == "open"
}
