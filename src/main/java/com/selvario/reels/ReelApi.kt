package com.selvario.reels

import api.ApiResult

/**
 * Reels API. Every call returns an [ApiResult].
 */
interface ReelApi {
    suspend fun getSwitches(): ApiResult<ReelSwitches>

    /**
     * With no arguments, this requests eight items with no cursor, start item or repeat pass.
     */
    suspend fun getFeed(
        cursor: String? = null,
        limit: Int = 8,
        start: String? = null,
        again: Boolean = false,
    ): ApiResult<ReelFeed>

    /**
     * The only paging input is a cursor, which is null when omitted.
     */
    suspend fun getSaved(before: String? = null): ApiResult<ReelItems>

    suspend fun markSeen(seen: List<ReelSeen>): ApiResult<ReelDone>

    suspend fun likeReel(reelId: String, flag: Boolean): ApiResult<ReelMarked>

    suspend fun saveReel(reelId: String, flag: Boolean): ApiResult<ReelMarked>

    suspend fun markNotInterested(reelId: String): ApiResult<ReelDone>

    suspend fun shareReel(reelId: String): ApiResult<ReelDone>

    suspend fun tapCard(reelId: String, kind: String?, id: String?): ApiResult<ReelDone>

    suspend fun getComments(
        reelId: String,
        before: String? = null,
        first: String? = null,
    ): ApiResult<ReelComments>

    /**
     * Unlike getComments, this pages the replies of one comment; a null cursor asks for the first page.
     */
    suspend fun getCommentsPage(
        commentId: String,
        cursor: String?,
    ): ApiResult<ReelComments>

    /**
     * parentId is nullable but has no default, so every caller must pass it.
     */
    suspend fun addComment(reelId: String, text: String, parentId: String?): ApiResult<ReelCommentAdded>

    suspend fun likeComment(commentId: String, on: Boolean): ApiResult<ReelMarked>

    suspend fun deleteComment(commentId: String): ApiResult<ReelDone>

    suspend fun submitAnswer(
        reelId: String,
        questionId: String,
        selected: List<String>,
        secs: Int,
    ): ApiResult<ReelAnswerResult>

    suspend fun getAppShell(): ApiResult<AppShell>

    suspend fun getMyResults(before: String? = null): ApiResult<MyResults>
}
