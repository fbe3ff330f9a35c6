/*
 * Maps a plan's pricing text to FREE or PAID, ignoring case; null or unknown text gives null.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How a course or plan is priced. */
@Serializable
enum class PlanType(val value: String) {
    @SerialName("free") FREE("free"),
    @SerialName("paid") PAID("paid");

    companion object {
        fun fromValue(value: String?): PlanType? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
