/*
 * Wraps one ReelComment in a serializable object, defaulting to an all-default comment when
 * absent.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ReelCommentAdded(val comment: ReelComment = ReelComment())
