package com.selvario.reels

import api.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class ReelFeedController(
    private val repository: ReelApi,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { now() },
    stringProvider: () -> String? = { null },
    private val cacheWriter: suspend (String) -> Unit = {},
    private val accountKeyProvider: () -> String? = { null },
) {
    data class AnswerState(
        val selected: List<String> = emptyList(),
        val sending: Boolean = false,
        val result: ReelAnswerResult? = null,
        val error: String? = null,
    )

    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = false
        coerceInputValues = true
    }

    private val mutableSwitches = MutableStateFlow<ReelSwitches?>(null)
    val switches: StateFlow<ReelSwitches?> = mutableSwitches.asStateFlow()
    private val mutableFeedState = MutableStateFlow(FeedState(epoch = 0))
    val feedState: StateFlow<FeedState> = mutableFeedState.asStateFlow()
    private val mutableCommentsState = MutableStateFlow(CommentsState())
    val comments: StateFlow<CommentsState> = mutableCommentsState.asStateFlow()
    private val mutableAnswerState = MutableStateFlow<Map<String, AnswerState>>(emptyMap())
    val answerState: StateFlow<Map<String, AnswerState>> = mutableAnswerState.asStateFlow()
    private val mutableShell = MutableStateFlow(AppShell())
    val shell: StateFlow<AppShell> = mutableShell.asStateFlow()
    private val mutableDetailState = MutableStateFlow(CommentsUiState())
    val detail: StateFlow<CommentsUiState> = mutableDetailState.asStateFlow()
    private val mutableFeedItems = MutableStateFlow<List<ReelFeedItem>>(emptyList())
    private val mutableBusy = MutableStateFlow<Boolean?>(false)
    val busy: StateFlow<Boolean?> = mutableBusy.asStateFlow()
    val refreshing = MutableStateFlow(false)
    private val mutableViewedIds = MutableStateFlow<Set<String>>(emptySet())

    private var feedCursor: String? = null
    private var accountKey: String? = null
    private var epoch = 0
    private var requestedPage = 0
    private var backgroundJob: Job? = null
    private var loadCounter = 0
    private var lastFetchAt = 0L
    private var nextSeenFlushAt = 0L
    private val seenQueue = mutableListOf<ReelSeen>()
    private val seenMutex = Mutex()
    private var seenFlushJob: Job? = null

    fun loadFeed(force: Boolean) {
        // A different account starts from a clean state.
        val nextAccountKey = accountKeyProvider()
        if (nextAccountKey != accountKey) {
            reset()
            accountKey = nextAccountKey
        }
        val current = mutableDetailState.value
        // Returns while a request is in flight, or when data is already loaded and force is false.
        // An account switch has just cleared this state, so it always reloads.
        if (current.loading || (!force && current.loaded)) return
        mutableDetailState.update { it.copy(loading = true, failed = false) }
        scope.launch {
            val result = repository.getAppShell()
            if (result is ApiResult.Success) {
                mutableDetailState.value = CommentsUiState(
                    summary = successValue(result).summary,
                    attempts = successValue(result).attempts,
                    loading = false,
                    failed = false,
                    hasMore = successValue(result).hasMore,
                    loaded = true,
                )
            } else {
                // On failure, failed is set only if nothing was ever loaded. A failed refresh
                // keeps the earlier summary and attempts on screen without flagging an error.
                mutableDetailState.update { state -> state.copy(loading = false, failed = !state.loaded) }
            }
        }
    }

    fun loadMoreAnswers() {
        val current = mutableDetailState.value
        // The oldest listed attempt's timestamp is the paging cursor. With no attempts there is no
        // cursor, so nothing is requested.
        val oldest = current.attempts.lastOrNull() ?: return
        if (current.loading || !current.hasMore) return
        mutableDetailState.update { it.copy(loading = true) }
        scope.launch {
            val result = repository.getMyResults(oldest.at)
            mutableDetailState.update { state ->
                if (result !is ApiResult.Success) {
                    // A failed page leaves hasMore unchanged, so a later call can retry the same
                    // cursor.
                    state.copy(loading = false)
                } else {
                    // Skip attempts that are already listed.
                    val seen = state.attempts.mapTo(HashSet()) { it.attemptId }
                    state.copy(
                        attempts = state.attempts + successValue(result).attempts.filterNot { seen.contains(it.attemptId) },
                        hasMore = successValue(result).hasMore,
                        loading = false,
                    )
                }
            }
        }
    }

    fun reset() {
        backgroundJob?.cancel()
        feedCursor = null
        requestedPage = 0
        lastFetchAt = 0L
        nextSeenFlushAt = 0L
        // Pre-increment gives each reset a new epoch: the first reset yields 1, distinct from the
        // initial 0.
        mutableFeedState.value = FeedState(epoch = ++epoch)
        mutableCommentsState.value = CommentsState()
        mutableAnswerState.value = emptyMap()
        mutableDetailState.value = CommentsUiState()
        mutableFeedItems.value = emptyList()
        // Busy becomes null, not false, after a reset.
        mutableBusy.value = null
        mutableSwitches.value = null
        // Clearing waits for seenMutex, so it never runs during another holder of the lock.
        scope.launch { seenMutex.withLock { seenQueue.clear() } }
    }

    // Throws NullPointerException if a success carries a null value.
    private fun <T> successValue(result: ApiResult.Success<T>): T = result.value!!

    // The count never drops below zero: unliking with likes = 0 leaves 0.
    private fun applyLike(liked: Boolean, reel: Reel): Reel = reel.copy(liked = liked, likes = (reel.likes + if (liked) 1 else -1).coerceAtLeast(0))

    private fun applyMarked(saved: Boolean, reel: Reel): Reel = reel.copy(saved = saved, saves = (reel.saves + if (saved) 1 else -1).coerceAtLeast(0))

    private fun incrementShares(reel: Reel): Reel = reel.copy(shares = reel.shares + 1)
}
