package com.selvario.reels

import api.ApiResult
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Holds the reel feed and comment state for the open reel. All changes go through
 * MutableStateFlow.update, so concurrent coroutines don't lose each other's writes.
 */
@Suppress("TooManyFunctions")
class ReelFeedController(
    private val repository: ReelRepository,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() },
    private val onReelOpened: suspend (String) -> Unit,
    private val accountKeyProvider: () -> String,
) {
    private val json: Json = SaralReelsJson

    private val mutableFeedState = MutableStateFlow(FeedState())
    val feedState: StateFlow<FeedState>
        get() = mutableFeedState

    private val mutableCommentsState = MutableStateFlow(CommentsState())

    private val mutableDetailState = MutableStateFlow(CommentsUiState())
    val detailState: StateFlow<CommentsUiState> = mutableDetailState.asStateFlow()

    private val activeState = MutableStateFlow(false)

    // Ids of comments whose like request is still in flight.
    private val mutableViewedIds = MutableStateFlow<Set<String>>(emptySet())

    private fun updateThread(commentId: String, transform: (CommentDraft) -> CommentDraft) {
        mutableCommentsState.update { state ->
            val draft = state.threads[commentId] ?: CommentDraft()
            state.copy(threads = state.threads + (commentId to transform(draft)))
        }
    }

    private fun updateComment(
        commentId: String,
        transform: (ReelComment) -> ReelComment,
    ) {
        mutableCommentsState.update { state ->
            state.copy(
                comments =
                    state.comments.map { comment ->
                        if (comment.id == commentId) transform(comment) else comment
                    },
            )
        }
    }

    private fun updateReel(
        reelId: String,
        transform: (Reel) -> Reel,
    ) {
        mutableFeedState.update { state ->
            state.copy(reels = state.reels.map { if (it.id == reelId) transform(it) else it })
        }
    }

    private fun findComment(commentId: String): ReelComment? {
        // Top-level comments are searched first, then replies already held in any thread.
        mutableCommentsState.value.comments.firstOrNull { it.id == commentId }?.let { return it }
        mutableCommentsState.value.threads.values.forEach { draft ->
            draft.replies.firstOrNull { it.id == commentId }?.let { return it }
        }
        return null
    }

    private fun loadReplies(commentId: String) {
        val reelId = mutableCommentsState.value.reelId ?: return
        // A null cursor asks for the first page of replies.
        val cursor = mutableCommentsState.value.threads[commentId]?.cursor
        updateThread(commentId) { it.copy(loading = true) }
        scope.launch {
            val result = repository.fetchReplies(commentId, cursor)
            // Drop the answer when another reel's comments are open by now.
            if (mutableCommentsState.value.reelId != reelId) return@launch
            updateThread(commentId) { draft ->
                if (result is ApiResult.Success) {
                    val page = payload<ReelComments>(result)
                    draft.copy(
                        replies = (draft.replies + page.comments).distinctBy { it.id }.sortedBy { it.createdAt },
                        loading = false,
                        hasMore = page.hasMore,
                        cursor = page.nextCursor ?: draft.cursor,
                        loaded = true,
                    )
                } else {
                    draft.copy(loading = false)
                }
            }
        }
    }

    fun collapseThread(commentId: String) {
        val reelId = mutableCommentsState.value.reelId ?: return
        val comment = findComment(commentId) ?: return
        var started = false
        // update may run its block more than once under contention, so started is set on every
        // pass and ends up matching the pass that was applied.
        mutableViewedIds.update { current ->
            if (commentId in current) {
                started = false
                current
            } else {
                started = true
                current + commentId
            }
        }
        if (!started) {
            return
        }
        val nextLiked = !comment.liked
        // The toggle shows at once: liked=false with 10 likes becomes liked=true with 11.
        updateComment(commentId) { it.copy(liked = nextLiked, likes = it.likes + if (nextLiked) 1 else -1) }
        scope.launch {
            val result = repository.markReelFlag(commentId, nextLiked)
            // The id is cleared before the reel check so a later tap on this comment is never
            // blocked after the reel changes.
            mutableViewedIds.update { it - commentId }
            if (mutableCommentsState.value.reelId != reelId) return@launch
            // On success the server's count is used, and a null liked falls back to nextLiked. On
            // failure the values captured before the toggle come back.
            when (result) {
                is ApiResult.Success ->
                    updateComment(commentId) {
                        val marked = payload<ReelMarked>(result)
                        it.copy(
                            likes = marked.likes,
                            liked = marked.liked ?: nextLiked,
                        )
                    }

                else -> updateComment(commentId) { it.copy(likes = comment.likes, liked = comment.liked) }
            }
        }
    }

    fun sendComment(text: String, onResult: (Boolean) -> Unit) {
        val state = mutableCommentsState.value
        val reelId = state.reelId ?: return
        val message = text.trim()
        // Ignoring input while sending is set stops a double tap from posting twice.
        if (message.isEmpty() || state.sending) {
            return
        }
        // replyTo is read before the request, so changing it meanwhile doesn't retarget this post.
        val replyTo = state.replyTo
        mutableCommentsState.update { it.copy(sending = true, error = null) }
        scope.launch {
            when (val result = repository.postComment(reelId, message, replyTo?.id)) {
                is ApiResult.Success -> {
                    val comment = payload<ReelCommentAdded>(result).comment
                    val parentId = comment.parentId
                    mutableCommentsState.update { current ->
                        if (current.reelId != reelId) {
                            current
                        } else if (parentId == null) {
                            // A new top-level comment goes first in the list.
                            current.copy(
                                comments = listOf(comment) + current.comments,
                                sending = false,
                                replyTo = null,
                            )
                        } else {
                            val thread = current.threads[parentId] ?: CommentDraft()
                            val comments =
                                current.comments.map {
                                    // The parent's reply count includes the new reply from here
                                    // on.
                                    if (it.id == parentId) it.copy(replies = it.replies + 1) else it
                                }
                            current.copy(
                                comments = comments,
                                sending = false,
                                threads =
                                    current.threads +
                                        (parentId to thread.copy(
                                            replies = (thread.replies + comment).distinctBy { it.id },
                                            open = true,
                                        )),
                                replyTo = null,
                            )
                        }
                    }
                    // Fetch the rest of an unloaded thread that holds more than the new reply.
                    var fetched = false
                    if (parentId != null) {
                        val thread = mutableCommentsState.value.threads[parentId]
                        val needsFetch = thread != null && !thread.loaded && !thread.loading
                        // A count above 1 means the thread holds replies other than the new one
                        // that were never fetched.
                        if (needsFetch && (findComment(parentId)?.replies ?: 0) > 1) {
                            loadReplies(parentId)
                            fetched = true
                        }
                    }
                    // Marking the thread loaded keeps a later expand from fetching when the new
                    // reply is all there is.
                    if (!fetched && parentId != null) {
                        updateThread(parentId) { it.copy(loaded = true) }
                    }
                    // Replies raise the reel's comment count too.
                    updateReel(reelId) { it.copy(commentCount = it.commentCount + 1) }
                    onResult(true)
                }

                is ApiResult.Failure -> {
                    mutableCommentsState.update {
                        it.copy(
                            sending = false,
                            error = result.message.orEmpty().ifBlank { "Could not send your comment." },
                        )
                    }
                    onResult(false)
                }

                else -> {
                    mutableCommentsState.update { it.copy(sending = false, error = "Could not send your comment.") }
                    onResult(false)
                }
            }
        }
    }
}
