/*
 * Models one block of home-screen data decoded with kotlinx.serialization: an identifier, a type
 * string and a set of nullable lists, each holding a different kind of wrapper item.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload that omits any key still decodes; the id is read
 * from the JSON key _id, and continueVideoWrapper reuses videoWrapper's item type.
 */
@Serializable
data class HomeContent(
    @SerialName("_id") val id: String? = null,
    val type: String? = null,
    val successStoryWrapper: List<SuccessStoryWrapper>? = null,
    val directVideoWrapper: List<DirectVideoResponseWrapper>? = null,
    val noteWrapper: List<NoteResponseWrapper>? = null,
    val zoomWrapper: List<ZoomResponseWrapper>? = null,
    val liveTestWrapper: List<LiveTestWrapperConfig>? = null,
    val shortsWrapper: List<ShortsResponseWrapper>? = null,
    val noticeWrapper: List<NoticeResponseWrapper>? = null,
    val videoWrapper: List<VideoResponseWrapper>? = null,
    val continueVideoWrapper: List<VideoResponseWrapper>? = null,
    val bannerWrapper: List<BannerResponseWrapper>? = null,
    val courseWrapper: List<CourseResponseWrapper>? = null,
    val categoryWrapper: List<CategoryResponseWrapper>? = null,
    val searchBarWrapper: List<SearchBarResponseWrapper>? = null,
    val infoCardWrapper: List<InfoCardResponseWrapper>? = null,
    val learnWrapper: List<LearnCardWrapper>? = null
)
