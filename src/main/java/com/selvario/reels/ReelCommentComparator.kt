package com.selvario.reels

/** Orders comments by [ReelComment.createdAt], ascending. */
internal val reelCommentOrder: Comparator<ReelComment> = compareBy { it.createdAt }
