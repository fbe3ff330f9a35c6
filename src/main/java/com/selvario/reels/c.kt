package com.selvario.reels

import api.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ReelFeedController(
    private val repository: ReelApi,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    private val clock: () -> Long,
    private val idProvider: () -> String,
    private val reporter: suspend (String) -> Unit,
    private val accountKeyProvider: () -> String,
) {
    companion object

    private val _commentsState = MutableStateFlow(CommentsState())
    /** Selected-option marks and verdicts for quiz questions, keyed by question id. */
    private val _answerState = MutableStateFlow<Map<String, AnswerState>>(emptyMap())

    fun deleteComment(commentId: String) {
        // Captured before the optimistic edit so the failure branch can restore it.
        val snapshot = _commentsState.value
        val reelId = snapshot.reelId ?: return
        val target = findComment(commentId) ?: return
        // Deleting a reply lowers its parent's reply count instead of dropping a whole thread.
        val parentId = target.parentId
        _commentsState.update { detail ->
            if (parentId == null) {
                // A reply target that is the removed comment or one of its replies is cleared,
                // since that thread no longer exists.
                detail.copy(
                    comments = detail.comments.filter { it.id != commentId },
                    threads = detail.threads - commentId,
                    replyTo = detail.replyTo.takeIf { to ->
                        to?.id != commentId && to?.parentId != commentId
                    },
                )
            } else {
                detail.copy(
                    comments = detail.comments.map {
                        // Clamped so a stale count never goes below zero.
                        if (it.id == parentId) it.copy(replies = (it.replies - 1).coerceAtLeast(0)) else it
                    },
                    threads = detail.threads.mapValues { (threadId, thread) ->
                        if (threadId == parentId) {
                            thread.copy(replies = thread.replies.filter { it.id != commentId })
                        } else {
                            thread
                        }
                    },
                    replyTo = detail.replyTo?.takeIf { it.id != commentId },
                )
            }
        }

        scope.launch {
            when (val result = repository.completeReel(commentId)) {
                is ApiResult.Success -> {
                    // Prefer the server's count when it is positive; otherwise take off the
                    // comment itself plus, for a top-level comment, all of its replies.
                    val remaining = (unwrapResult(result) as ReelDone).remaining.takeIf { it > 0 }
                        ?: (1 + if (parentId == null) target.replies else 0)
                    // Example: a top-level comment with 3 replies and no positive server count
                    // takes 4 off the reel's count, so 10 becomes 6. The count never goes below 0.
                    updateReelWith(reelId) {
                        it.copy(comments = (it.comments - remaining).coerceAtLeast(0))
                    }
                }
                else -> {
                    // Revert the optimistic removal, but only while still the same open post.
                    _commentsState.update { detail ->
                        if (detail.reelId == reelId) {
                            // Restores the comments and threads from before the delete, but keeps
                            // the current sending flag so an in-flight send is not shown as
                            // finished.
                            snapshot.copy(sending = detail.sending)
                        } else {
                            detail
                        }
                    }
                }
            }
        }
    }

    private val json = Json { ignoreUnknownKeys = true }

    private val mutableFeedState = MutableStateFlow(FeedState())

    fun advance() {
        _commentsState.value = CommentsState()
    }

    /** Marks or unmarks an option locally. */
    fun toggleSelectedOption(questionId: String, optionId: String, allowMultiple: Boolean) {
        val current = _answerState.value[questionId] ?: AnswerState()
        // Marks are frozen while an answer is being checked or once a verdict arrived.
        if (current.result != null || current.sending) return
        val selected = when {
            // Single choice replaces any earlier mark, while multiple choice toggles this option.
            !allowMultiple -> listOf(optionId)
            optionId in current.selected -> current.selected - optionId
            else -> current.selected + optionId
        }
        _answerState.update { it + (questionId to current.copy(selected = selected, error = null)) }
    }

    /** Sends marked options for verification. */
    fun submitAnswer(stateKey: String, reelId: String, questionId: String, quizSlideIndex: Int) {
        // An entry exists only once something has been marked, so an unmarked question sends
        // nothing.
        val current = _answerState.value[stateKey] ?: return
        if (current.result != null || current.sending || current.selected.isEmpty()) return
        // Sending is set before the launch so a second tap stops at the guard above.
        _answerState.update { it + (stateKey to current.copy(sending = true, error = null)) }
        scope.launch {
            when (val result = repository.submitAnswer(reelId, questionId, current.selected, quizSlideIndex)) {
                is ApiResult.Success -> _answerState.update {
                    // Built from the copy taken before sending, so the stored marks are exactly
                    // those sent.
                    it + (stateKey to current.copy(sending = false, result = unwrapResult(result) as ReelAnswerResult))
                }
                is ApiResult.Failure -> _answerState.update {
                    it + (stateKey to current.copy(
                        sending = false,
                        error = result.message.orEmpty().ifBlank { "Could not check your answer. Try again." },
                    ))
                }
                else -> _answerState.update {
                    it + (stateKey to current.copy(sending = false, error = "Could not check your answer. Try again."))
                }
            }
        }
    }
}
