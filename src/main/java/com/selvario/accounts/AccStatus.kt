package com.selvario.accounts

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing fields decodes to false, empty or zero, and
 * isUsable() returns false.
 */
@Serializable
data class AccStatus(
    val on: Boolean = false,
    val ready: Boolean = false,
    val claim: Boolean = false,
    val approve: Boolean = false,
    val currency: String = "",
    val calendar: String = "",
    val today: String = "",
    val waiting: Int = 0,
    val timeZone: String = "",
) {
    /** True when on and ready, and either claiming or approving is allowed. */
    fun isUsable(): Boolean = on && ready && (claim || approve)
}
