package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * The courses listed for a staff member.
 */
@Serializable
public data class StaffCourses(
    val items: List<StaffCourse> = emptyList(),
) {
    /**
     * Kept for companion extensions, called as StaffCourses.name().
     */
    public companion object
}
