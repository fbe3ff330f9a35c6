package com.selvario.reels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import api.ApiResult

class ReelFeedController(
    private val api: ReelApi,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val labelProvider: () -> String,
    private val onMessage: suspend (String) -> Unit,
    private val accountKeyProvider: () -> String,
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val mutableFeedState = MutableStateFlow(FeedState())
    private val feedItemsState = MutableStateFlow<List<ReelFeedItem>>(emptyList())
    private val loadingFeed = MutableStateFlow(false)
    private val loadingMoreState = MutableStateFlow(false)

    fun setSavedState(reelId: String, saved: Boolean? = null) {
        val returnTesting = findReel(reelId) ?: return
        // A null argument toggles; an explicit value equal to the current one returns early and
        // sends no request.
        val notReturned = saved ?: !returnTesting.saved
        if (notReturned == returnTesting.saved) return

        updateReel(reelId) { applyMarked(notReturned, it) }
        if (!notReturned) {
            // Unsaving also drops the reel from the feed list at once, before the server answers.
            feedItemsState.update { current -> current.filterNot { it.reel?.id == reelId } }
        }
        scope.launch {
            when (val result = api.markReelState(reelId, notReturned)) {
                is ApiResult.Success -> updateReel(reelId) { reel ->
                    if (reel.saved == notReturned) {
                        // The server count is applied only if no later toggle has changed the
                        // saved flag since this request was sent.
                        reel.copy(saves = unwrapResult(result).count)
                    } else {
                        reel
                    }
                }

                else -> updateReel(reelId) { reel ->
                    // Roll back the optimistic change when the server call fails
                    if (reel.saved == notReturned) {
                        // Undo only while the flag still holds this request's value; saves moves
                        // back by one but never below zero.
                        reel.copy(
                            saved = !notReturned,
                            saves = (reel.saves + if (notReturned) -1 else 1).coerceAtLeast(0),
                        )
                    } else {
                        reel
                    }
                }
            }
        }
    }

    fun blockReel(reelId: String) {
        updateReel(reelId) { incrementViews(it) }
        scope.launch { api.skipReel(reelId) }
    }

    fun addComment(reelId: String, body: String? = null, parentCommentId: String? = null) {
        scope.launch {
            api.reportReel(reelId, body, parentCommentId)
        }
    }

    fun hideReel(reelId: String) {
        // Hidden entries match on the nested reel id or on the item's own id.
        mutableFeedState.update { state ->
            state.copy(items = state.items.filterNot { it.reel?.id == reelId || it.id == reelId })
        }
        feedItemsState.update { current -> current.filterNot { it.reel?.id == reelId } }
        scope.launch { api.hideReel(reelId) }
    }

    fun fetchFeed() {
        if (loadingFeed.value) return
        loadingFeed.value = true
        scope.launch {
            val result = api.getSaved()
            if (result is ApiResult.Success) {
                // Duplicates are removed before replacing the list; a failed call keeps the old
                // list.
                feedItemsState.value = distinctItemsOf(unwrapResult(result).items)
            }
            loadingMoreState.value = false
        }
    }

    fun recordReelSeen(reelId: String, durationMs: Long, completed: Boolean) {
        // Very short views are not recorded; queued views are flushed once five have built up
        if (reelId.isBlank() || durationMs < 300L) return
        scope.launch {
            // The size is read inside the lock, so the threshold check counts this view.
            val count = mutex.withLock {
                // Duration is capped at 600,000 ms, so a 15-minute view is stored as 10 minutes.
                pending += ReelSeen(reelId, durationMs.coerceAtMost(600_000), completed)
                pending.size
            }
            if (count >= 5) {
                flushPending()
            } else if (backgroundJob?.isActive != true) {
                backgroundJob = scope.launch { seenFlushAfterDelay() }
            }
        }
    }

}
