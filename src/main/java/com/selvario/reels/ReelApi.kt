package com.selvario.reels

import api.ApiResult

/**
 * Reels API. Every call returns an [ApiResult].
 */
interface ReelApi {
    suspend fun getSwitches(): ApiResult<ReelSwitches>

    /**
     * With no arguments, this requests eight items with no cursor, filter or refresh.
     */
    suspend fun feed(
        cursor: String? = null,
        limit: Int = 8,
        filter: String? = null,
        refresh: Boolean = false,
    ): ApiResult<ReelFeed>

    /**
     * The only paging input is a cursor, which is null when omitted.
     */
    suspend fun saved(cursor: String? = null): ApiResult<ReelItems>

    suspend fun markSeen(seen: List<ReelSeen>): ApiResult<ReelDone>

    suspend fun markReel(slug: String, flag: Boolean): ApiResult<ReelMarked>

    suspend fun markReelState(slug: String, flag: Boolean): ApiResult<ReelMarked>

    suspend fun finishReel(slug: String): ApiResult<ReelDone>

    suspend fun skipReel(slug: String): ApiResult<ReelDone>

    suspend fun reportReel(reelId: String, reason: String, note: String): ApiResult<ReelDone>

    suspend fun comments(
        reelId: String,
        cursor: String? = null,
        after: String? = null,
    ): ApiResult<ReelComments>

    /**
     * Unlike comments, the cursor here is required and there is no after argument.
     */
    suspend fun getCommentsPage(
        reelId: String,
        cursor: String,
    ): ApiResult<ReelComments>

    /**
     * parentId is nullable but has no default, so every caller must pass it.
     */
    suspend fun addComment(reelId: String, text: String, parentId: String?): ApiResult<ReelCommentAdded>

    suspend fun markReelFlag(slug: String, flag: Boolean): ApiResult<ReelMarked>

    suspend fun completeReel(slug: String): ApiResult<ReelDone>

    suspend fun submitAnswer(
        reelId: String,
        answer: String,
        selected: List<String>,
        nextIndex: Int,
    ): ApiResult<ReelAnswerResult>

    suspend fun getAppShell(): ApiResult<AppShell>

    suspend fun myResults(appId: String? = null): ApiResult<MyResults>
}
