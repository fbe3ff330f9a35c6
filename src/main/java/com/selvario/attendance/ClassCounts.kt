/*
 * Serializable per-status attendance counts with a derived attended total.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class ClassCounts(
    val present: Int = 0,
    val late: Int = 0,
    val absent: Int = 0,
    val excused: Int = 0,
    val none: Int = 0,
) {
    /**
     * Late counts as attended: 3 present plus 2 late gives 5.
     */
    val attended: Int get() = present + late
}
