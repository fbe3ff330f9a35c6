/*
 * Serializable reply with added and expected counts plus ClassCounts, all defaulted when absent.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class RefreshAnswer(val added: Int = 0, val expected: Int = 0, val counts: ClassCounts = ClassCounts())
