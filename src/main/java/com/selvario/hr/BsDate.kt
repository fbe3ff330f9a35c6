/*
 * Serializable value of three Int fields, each defaulting to zero when absent.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

@Serializable
data class BsDate(
    val y: Int = 0,
    val m: Int = 0,
    val d: Int = 0,
)
