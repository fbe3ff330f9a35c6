package com.selvario.payroll

import kotlinx.serialization.Serializable

/**
 * One teaching line: an optional quantity with its unit and rate (in paisa),
 * the line amount in paisa, whether it is paid, and a free-text note.
 */
@Serializable
data class PayTeachLine(
  val type: String = "",
  val name: String = "",
  val qty: Double? = null,
  val unit: String = "",
  val ratePaisa: Long? = null,
  val paisa: Long = 0,
  val pay: Boolean = true,
  val note: String = "",
)
