package com.selvario.payroll

import kotlinx.serialization.Serializable

/** One line of pay. */
@Serializable
data class PayLine(
    val group: String = "",
    val code: String = "",
    val name: String = "",
    val paisa: Long = 0,
    val note: String = "",
    val qty: Double? = null,
    val unit: String = "",
    val ratePaisa: Long? = null,
)
