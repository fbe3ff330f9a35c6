/*
 * Describes one content block of a course detail response, decoded with kotlinx.serialization: an
 * id, a type, an order and a purchase flag, plus a set of optional wrapper objects that carry the
 * block's payload.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON missing any of these keys still decodes. The JSON key
 * "_id" fills id, and the key "courseWrapper" fills relatedCoursesWrapper.
 */
@Serializable
data class CourseDetailContent(

    @SerialName("_id")
    val id: String? = null,
    val type: String? = null,
    val order: Int? = null,
    val showWhenPurchased: Boolean? = null,

    val thumbnailWrapper: ThumbnailWrapper? = null,
    val titleWrapper: TitleWrapper? = null,
    val instructorCardWrapper: InstructorCardWrapper? = null,
    val instructorWrapper: InstructorWrapper? = null,
    val descriptionWrapper: DescriptionWrapper? = null,
    val pricingWrapper: List<PricingWrapper>? = null,
    val chaptersWrapper: ChaptersWrapper? = null,
    val statsWrapper: StatsWrapper? = null,
    val featuresWrapper: FeaturesWrapper? = null,
    val featureWithDescWrapper: FeatureWithDescWrapper? = null,
    val savingsWrapper: SavingsWrapper? = null,
    val reviewsWrapper: ReviewsWrapper? = null,

    @SerialName("courseWrapper")
    val relatedCoursesWrapper: CourseResponseWrapper? = null,

    val coursesListWrapper: CourseResponseWrapper? = null,
    val faqWrapper: FaqWrapper? = null,
    val certificateWrapper: CertificateWrapper? = null,
    val spacingWrapper: SpacingWrapper? = null
)
