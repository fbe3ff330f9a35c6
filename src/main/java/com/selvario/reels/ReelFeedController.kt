package com.selvario.reels

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import api.ApiResult

class ReelFeedController(
    private val repository: ReelApi,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clock: () -> Long = { nowMillis() },
    private val cachedShellProvider: () -> String? = { null },
    private val cacheWriter: suspend (String) -> Unit = {},
    private val accountKeyProvider: () -> String? = { null }
) {
    companion object {
        @OptIn(ExperimentalTime::class)
        fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
    }

    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }
    private val _switches = MutableStateFlow<ReelSwitches?>(null)
    val switches: StateFlow<ReelSwitches?> = _switches.asStateFlow()
    private val _feedState = MutableStateFlow(FeedState())
    val feedState: StateFlow<FeedState> = _feedState.asStateFlow()
    private val _commentsState = MutableStateFlow(CommentsState())
    val commentsState: StateFlow<CommentsState> = _commentsState.asStateFlow()
    private val _questionAnswers = MutableStateFlow<Map<String, AnswerState>>(emptyMap())
    val questionAnswers: StateFlow<Map<String, AnswerState>> = _questionAnswers.asStateFlow()
    // A cached shell is only used when it decodes and has entries.
    private val _appShell = MutableStateFlow(runCatching { cachedShellProvider()?.let { json.decodeFromString(AppShell.serializer(), it) } }.getOrNull()?.takeIf { it.entries.isNotEmpty() })
    val appShell: StateFlow<AppShell?> = _appShell.asStateFlow()

    private val _reelDetail = MutableStateFlow(ReelDetailState())
    val reelDetail: StateFlow<ReelDetailState> = _reelDetail.asStateFlow()

    private val _leetCodeFeed = MutableStateFlow<List<ReelFeedItem>>(emptyList())
    val leetCodeFeed: StateFlow<List<ReelFeedItem>> = _leetCodeFeed.asStateFlow()
    private val _snackbarMessages = MutableStateFlow<Boolean?>(null)
    val snackbarMessages: StateFlow<Boolean?> = _snackbarMessages.asStateFlow()
    val feedActive = MutableStateFlow(false)
    private val _feedViewedIds = MutableStateFlow<Set<String>>(emptySet())
    private var activeFeedReelId: String? = null
    private var lastSwitchFetchAt = 0L
    private var lastShellFetchAt = 0L
    private var feedSession = 0; private var feedCardIndex = 0; private var feedJob: Job? = null
    private val seenEntries = mutableListOf<ReelSeen>(); private var accountKey: String? = null; private val feedMutex = Mutex()
    private var sideFeedJob: Job? = null
    private var sideFeedPage = 0

    // Switches are refetched at most once a minute unless forced.
    fun refreshSwitches(force: Boolean = false) {
        if (!force && _switches.value != null && clock() - lastSwitchFetchAt < 60_000) return
        scope.launch {
            // The fetch time is recorded only on success, so after a failure the next call fetches
            // again.
            when (val result = repository.getSwitches()) {
                is ApiResult.Success -> { lastSwitchFetchAt = clock(); _switches.value = result.data }
                else -> if (_switches.value == null) _switches.value = ReelSwitches(false)
            }
        }
    }

    fun setRefreshing(force: Boolean = false) {
        if (!force && clock() - lastShellFetchAt < 60_000 && _appShell.value != null) return
        scope.launch {
            when (val result = repository.getAppShell()) {
                is ApiResult.Success -> if (result.data.entries.isNotEmpty()) {
                    lastShellFetchAt = clock()
                    // The cache is only rewritten when the fetched shell differs from the current
                    // one.
                    if (result.data != _appShell.value) {
                        _appShell.value = result.data
                        // Failures while caching the shell are ignored.
                        runCatching { cacheWriter(json.encodeToString(AppShell.serializer(), result.data)) }
                    }
                }
                else -> Unit
            }
        }
    }

    fun refreshFeed(feedbackItemId: String? = null, force: Boolean = false) {
        // A change of account key drops all per-account state before the load, even when the load
        // itself is then skipped.
        val latestAccountKey = accountKeyProvider(); if (latestAccountKey != accountKey) { reset(); accountKey = latestAccountKey }
        // A load is skipped while one is already loaded or in flight, unless it is forced or
        // carries a feedback item.
        val current = _feedState.value; if (!force && feedbackItemId == null && (current.loaded || current.loading)) return
        // Cancelling the previous load keeps its late result from overwriting this session's
        // state, and each call gets a fresh session number.
        feedJob?.cancel(); activeFeedReelId = null; feedCardIndex = 0; _questionAnswers.value = emptyMap(); val session = ++feedSession
        _feedState.value = FeedState(loading = true, session = session)
        feedJob = scope.launch {
            when (val result = repository.getFeed(cursor = null, feedbackItemId = feedbackItemId)) {
                is ApiResult.Success -> {
                    activeFeedReelId = result.data.nextCursor
                    val items = publishableFeedItems(result.data.items)
                    _feedState.value = FeedState(items = items, hasMore = result.data.hasMore, loaded = true, session = session)
                }
                else -> _feedState.value = FeedState(error = true, session = session)
            }
        }
    }

    fun refresh() {
        val state = _feedState.value
        if (state.refreshing || state.loading) return
        // Without a first successful load there is nothing to keep on screen, so this falls back
        // to a full forced load.
        if (!state.loaded) { refreshFeed(force = true); return }
        feedJob?.cancel()
        // The current items stay visible while refreshing; on failure only the refreshing flag is
        // cleared and the old list remains.
        _feedState.update { it.copy(loadingMore = false, refreshing = true) }
        feedJob = scope.launch {
            when (val result = repository.getFeed(cursor = null)) {
                is ApiResult.Success -> {
                    activeFeedReelId = result.data.nextCursor
                    feedCardIndex = 0
                    _questionAnswers.value = emptyMap()
                    val items = publishableFeedItems(result.data.items)
                    val hasMore = result.data.hasMore
                    // The session only advances on success, so observers see a new session exactly
                    // when the items are replaced.
                    feedSession++
                    _feedState.value = FeedState(items = items, hasMore = hasMore, loaded = true, session = feedSession)
                }
                else -> _feedState.update { it.copy(refreshing = false) }
            }
        }
    }

    fun onPageChanged(currentIndex: Int) {
        // Only the first four pages trigger loading.
        if (currentIndex > 3) return
        if (_feedState.value.hasMore) loadMoreReels()
        else if (currentIndex <= 1 && !_feedState.value.sideFeedLoading) loadSideFeed()
    }
}
