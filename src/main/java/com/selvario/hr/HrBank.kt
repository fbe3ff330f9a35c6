package com.selvario.hr

import kotlinx.serialization.Serializable

/** Bank-details status (has + last4 only). */
@Serializable
data class HrBank(val has: Boolean = false, val last4: String = "")
