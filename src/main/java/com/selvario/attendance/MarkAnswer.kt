/*
 * Serializable pair of a changed count and class counts; missing fields decode to defaults.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class MarkAnswer(val changed: Int = 0, val counts: ClassCounts = ClassCounts())
