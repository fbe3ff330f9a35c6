package com.selvario.models

import kotlinx.serialization.Serializable

/** A notice board on the home feed: its notices, newest first. */
@Serializable
data class NoticeResponseWrapper(val items: List<NoticeData>? = null)
