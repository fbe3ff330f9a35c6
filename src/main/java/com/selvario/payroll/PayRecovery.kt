/*
 * Serializable record pairing a period key with an amount in paisa; defaults make both fields
 * optional when decoding.
 */
package com.selvario.payroll

import kotlinx.serialization.Serializable

@Serializable data class PayRecovery(val periodKey: String = "", val paisa: Long = 0)
