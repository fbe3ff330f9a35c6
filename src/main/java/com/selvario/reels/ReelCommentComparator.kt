package com.selvario.reels

/** Orders comments by [ReelComment.at], ascending. */
internal val reelCommentOrder: Comparator<ReelComment> = compareBy { it.at }
