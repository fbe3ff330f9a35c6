/*
 * Serializable progress snapshot in which every field has a default, so decoding leaves absent
 * keys as empty lists or nulls.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnProgress(
    val courses: List<LearnCourse> = emptyList(),
    val course: LearnCourse? = null,
    val summary: LearnSummary? = null,
    val success: LearnSuccess? = null,
    val chapters: List<LearnChapterProgress> = emptyList(),
    val activity: List<LearnDay> = emptyList(),
)
