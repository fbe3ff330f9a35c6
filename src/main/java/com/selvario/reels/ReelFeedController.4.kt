package com.selvario.reels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class ReelFeedController(private val scope: CoroutineScope) {
    fun flushPending() {
        scope.launch {
            // Take and clear the queue under the lock, so ids added while the request runs stay
            // queued for the next flush.
            val batch = mutex.withLock { pending.toList().also { pending.clear() } }
            if (batch.isEmpty()) return@launch
            val result = repository.markSeen(batch)
            if (result !is ApiResult.Success) {
                // Put the batch back in front, bounded to 40 entries.
                mutex.withLock {
                    // At 40 or more pending the failed batch is dropped; the size is checked
                    // before inserting, so 39 pending plus a batch of 10 leaves 49.
                    if (pending.size < 40) pending.addAll(0, batch)
                }
            }
        }
    }

    // ---- Comments ----

    /**
     * Fetches the first page for [reelId], resetting any previous thread. If [threadId] names a
     * loaded comment with replies, its thread is opened.
     */
    fun loadComments(reelId: String, threadId: String? = null) {
        // Replace the whole state before launching, so the previous reel's comments vanish at once
        // and the reelId checks below can spot stale responses.
        commentsState.value = CommentsState(reelId = reelId, loading = true)
        scope.launch {
            val result = repository.getComments(reelId, threadId = threadId)
            // A response is ignored if another reel was loaded meanwhile.
            commentsState.update { state ->
                if (state.reelId != reelId) return@update state
                when (result) {
                    is ApiResult.Success -> unwrapResult(result).let {
                        state.copy(comments = it.comments, loading = false, hasMore = it.hasMore)
                    }
                    else -> state.copy(loading = false, error = "Could not load the comments.")
                }
            }
            // dislikeReel toggles, so it is called only when the thread is not already open, and
            // only if that comment is loaded and has replies.
            val latest = commentsState.value
            if (threadId != null &&
                latest.reelId == reelId &&
                latest.comments.any { it.id == threadId && it.replies > 0 } &&
                latest.threads[threadId]?.open != true
            ) {
                dislikeReel(threadId)
            }
        }
    }

    /** Loads the next page, paged on the last loaded comment. */
    fun loadReplies() {
        val state = commentsState.value
        val reelId = state.reelId ?: return
        val before = state.comments.lastOrNull() ?: return
        // loading is set before the launch, so a second call returns here instead of fetching the
        // same page twice.
        if (state.loading || !state.hasMore) return
        commentsState.update { it.copy(loading = true) }
        scope.launch {
            val result = repository.getComments(reelId = reelId, before = before.at)
            commentsState.update { current ->
                if (current.reelId != reelId) return@update current
                when (result) {
                    is ApiResult.Success -> unwrapResult(result).let { page ->
                        val known = current.comments.map { it.id }.toHashSet()
                        current.copy(
                            comments = current.comments + page.comments.filter { it.id !in known },
                            hasMore = page.hasMore, loading = false,
                        )
                    }
                    else -> current.copy(loading = false)
                }
            }
        }
    }

    /** Sets the reply target and clears any error. */
    fun selectComment(comment: ReelComment?) = commentsState.update { it.copy(error = null, replyTo = comment) }

    private fun updateAnswer(threadId: String, transform: (CommentDraft) -> CommentDraft) {
        commentsState.update { state ->
            val current = state.threads[threadId] ?: CommentDraft()
            state.copy(threads = state.threads + (threadId to transform(current)))
        }
    }

    private fun updateComment(id: String, transform: (ReelComment) -> ReelComment) {
        commentsState.update { state ->
            state.copy(
                comments = state.comments.map { if (it.id == id) transform(it) else it },
                // Keep replies rendered for an answer in sync with the top-level copy.
                threads = state.threads.mapValues { (_, c) ->
                    if (c.replies.any { it.id == id }) {
                        c.copy(replies = c.replies.map { r -> if (r.id == id) transform(r) else r })
                    } else {
                        c
                    }
                },
            )
        }
    }

    /**
     * Top-level comments are searched before replies inside threads.
     */
    private fun findComment(id: String): ReelComment? {
        val state = commentsState.value
        return state.comments.firstOrNull { it.id == id }
            ?: state.threads.values.firstNotNullOfOrNull { draft ->
                draft.replies.firstOrNull { it.id == id }
            }
    }

    /** Opens or closes the thread of [threadId]; fetches it when neither loaded nor loading. */
    fun dislikeReel(threadId: String) {
        val current = commentsState.value.threads[threadId] ?: CommentDraft()
        if (current.open) {
            updateAnswer(threadId) { clearDraft(it) }
            return
        }
        updateAnswer(threadId) { markSending(it) }
        // Uses the state read before markSending, so a fetch already running is not started again.
        if (!current.loaded && !current.loading) fetchThread(threadId)
    }

    /** Fetches more of the thread of [threadId] when it has more and isn't loading. */
    fun dismissComment(threadId: String) {
        val current = commentsState.value.threads[threadId] ?: return
        if (current.loading || !current.hasMore) return
        fetchThread(threadId)
    }

}
