/*
 * Carries an optional test and an off flag, both defaulting when absent.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnTodayTest(val test: LearnTest? = null, val off: Boolean = false)
