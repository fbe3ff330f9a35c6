package com.selvario.reels

import kotlinx.serialization.Serializable

/**
 * One comment on a reel.
 */
@Serializable
data class ReelComment(
    val id: String = "",
    val name: String = "",
    val avatar: String? = null,
    val office: Boolean = false,
    val text: String = "",
    val at: String = "",
    val mine: Boolean = false,
    val parentId: String? = null,
    val to: String? = null,
    val likes: Int = 0,
    val liked: Boolean = false,
    val replies: Int = 0,
    val officeLiked: Boolean = false
)
