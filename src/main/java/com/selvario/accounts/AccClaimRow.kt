/*
 * Holds one claim row as an immutable value that kotlinx.serialization can encode and decode.
 */
package com.selvario.accounts

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input with missing keys still decodes; only sentAt can be null.
 */
@Serializable
data class AccClaimRow(
  val id: String = "",
  val number: String = "",
  val day: String = "",
  val dayLocal: String = "",
  val head: String = "",
  val note: String = "",
  val amountPaisa: Long = 0,
  val currency: String = "",
  val state: String = "",
  val mine: Boolean = false,
  val claim: Boolean = false,
  val by: String = "",
  val sentAt: String? = null,
  val bills: Int = 0,
  val why: String = "",
)
