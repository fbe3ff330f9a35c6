package com.selvario.models

import kotlinx.serialization.Serializable

/** A course's or package's detail page: its sections and whether the user has bought it. */
@Serializable
data class CourseDetailResponse(
    val courseContent: List<CourseDetailContent>? = null,
    val isPurchased: Boolean? = null,
)
