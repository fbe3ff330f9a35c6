package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * A course listed for a staff member.
 *
 * [sharePercent] is only set when [hasShare] applies.
 */
@Serializable
public data class StaffCourse(
    val id: String = "",
    val type: String = "course",
    val title: String = "",
    val image: String? = null,
    val published: Boolean = true,
    val students: Int = 0,
    val sharePercent: Double? = null,
    val hasShare: Boolean = false,
    val teaches: Boolean = false,
) {
    /**
     * Kept though empty: extensions declared on it are called as StaffCourse.name(), and removing
     * it breaks those calls.
     */
    public companion object
}
