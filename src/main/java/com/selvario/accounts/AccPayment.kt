/*
 * Serializable payment record with a day string and a Long paisa amount; both fields have defaults
 * when missing.
 */
package com.selvario.accounts

import kotlinx.serialization.Serializable

@Serializable
data class AccPayment(val day: String = "", val paisa: Long = 0)
