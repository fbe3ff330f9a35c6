/*
 * Keeps the reels screen state in read-only StateFlows: the paged feed, one reel's comments and
 * reply threads, quiz answers, the user's results, saved reels, switches and the app shell. User
 * actions become repository calls launched in one coroutine scope. Many actions change the flows
 * at once, then apply the server answer or roll back on failure, and answers for a reel that is no
 * longer open are dropped. A new account key seen by refreshFeed or loadResults runs reset first.
 * View events queue under a mutex and are sent in batches, by count or by a ten-second timer; a
 * private helper runs bootstrap method handles and maps reflective failures to linkage errors.
 */
package com.selvario.reels

import api.ApiResult
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Each public flow is backed by a private MutableStateFlow that only this class writes. Work runs
 * in the injected scope, which defaults to a SupervisorJob on Dispatchers.Default, so one failed
 * coroutine does not cancel the others. The other collaborators default to inert values: the
 * system clock, no cached shell, a writer that drops its input and no account key.
 */
@Suppress("TooManyFunctions")
class ReelFeedController(
    private val repository: ReelApi,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clock: () -> Long = { nowMillis() },
    private val cachedShellProvider: () -> String? = { null },
    private val cacheWriter: suspend (String) -> Unit = noOpStringHandler,
    private val accountKeyProvider: () -> String? = { null }
) {
    // generation holds the feedSession value current when the state was built, so a consumer can
    // tell a freshly loaded feed from one that was appended to. ended is set only by loadNextPage,
    // when a restart page brought nothing showable or failed.
    public data class FeedState(
        val items: List<ReelFeedItem> = emptyList(),
        val loading: Boolean = false,
        val loadingMore: Boolean = false,
        val failed: Boolean = false,
        val hasMore: Boolean = true,
        val ended: Boolean = false,
        val loaded: Boolean = false,
        val refreshing: Boolean = false,
        val generation: Int = 0,
    )
    // The replies of one top-level comment, where next is the paging cursor for the following
    // page. loaded turns true after the first fetch answers, or after sendComment decides that no
    // fetch is needed.
    public data class ReplyThread(
        val replies: List<ReelComment> = emptyList(),
        val open: Boolean = false,
        val loading: Boolean = false,
        val hasMore: Boolean = false,
        val next: String? = null,
        val loaded: Boolean = false,
    )
    // Comment sheet for a single reel. reelId is compared after every request, and any answer for
    // a different reel is dropped. threads is keyed by parent comment id, and replyTo is the
    // target that the next sendComment uses.
    public data class CommentsState(
        val reelId: String? = null,
        val comments: List<ReelComment> = emptyList(),
        val loading: Boolean = false,
        val hasMore: Boolean = false,
        val sending: Boolean = false,
        val error: String? = null,
        val threads: Map<String, ReplyThread> = emptyMap(),
        val replyTo: ReelComment? = null,
    )
    // failed is set only when a fetch fails before any list was loaded, so a list that is already
    // shown stays in place after a failed refresh.
    public data class ResultsState(
        val summary: ResultSummary? = null,
        val attempts: List<ResultAttempt> = emptyList(),
        val loading: Boolean = false,
        val failed: Boolean = false,
        val hasMore: Boolean = false,
        val loaded: Boolean = false,
    )
    // Once result is set, toggleSelectedOption and submitAnswer both leave this question alone.
    data class AnswerState(
        val selected: List<String> = emptyList(),
        val sending: Boolean = false,
        val result: ReelAnswerResult? = null,
        val error: String? = null,
    )

    companion object {
        // kotlin.time.Clock needs the ExperimentalTime opt-in; the value is wall-clock epoch
        // milliseconds and serves as the default clock.
        @OptIn(ExperimentalTime::class)
        fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
    }

    // Decoding skips unknown keys and accepts lenient JSON. With explicitNulls off, null
    // properties are left out when encoding, and missing nullable ones read as null when decoding.
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }
    private val _switches = MutableStateFlow<ReelSwitches?>(null)
    // Null until the first answer arrives; if the first fetch fails it becomes
    // ReelSwitches(false), so observers always get a definite value.
    val switches: StateFlow<ReelSwitches?> = _switches.asStateFlow()
    private val mutableFeedState = MutableStateFlow(FeedState())
    val feedState: StateFlow<FeedState> = mutableFeedState.asStateFlow()
    private val mutableCommentsState = MutableStateFlow(CommentsState())
    val commentsState: StateFlow<CommentsState> = mutableCommentsState.asStateFlow()
    /** Selected-option marks and verdicts for quiz questions, keyed by question id. */
    private val mutableAnswerState = MutableStateFlow<Map<String, AnswerState>>(emptyMap())
    val answerState: StateFlow<Map<String, AnswerState>> = mutableAnswerState.asStateFlow()
    // A cached shell is only used when it decodes and has entries.
    private val _appShell = MutableStateFlow(runCatching { cachedShellProvider()?.let { json.decodeFromString(AppShell.serializer(), it) } }.getOrNull()?.takeIf { it.nav.isNotEmpty() })
    // Starts from the cached shell, or null; after that only server shells with a non-empty nav
    // replace it.
    val appShell: StateFlow<AppShell?> = _appShell.asStateFlow()

    private val mutableDetailState = MutableStateFlow(ResultsState())
    val results: StateFlow<ResultsState> = mutableDetailState.asStateFlow()

    private val mutableSavedItems = MutableStateFlow<List<ReelFeedItem>>(emptyList())
    val savedItems: StateFlow<List<ReelFeedItem>> = mutableSavedItems.asStateFlow()
    // Starts false, and reset sets it to null, so observers must handle three values.
    private val mutableBusy = MutableStateFlow<Boolean?>(false)
    val busy: StateFlow<Boolean?> = mutableBusy.asStateFlow()
    val feedActive = MutableStateFlow(false)
    // Ids of comments whose like request is still in flight.
    private val likesInFlight = MutableStateFlow<Set<String>>(emptySet())
    // Cursor from the last feed page; refreshFeed and loadNextPage clear it and then fetch from
    // the start.
    private var feedCursor: String? = null
    // Written only after a successful fetch, so a failed fetch does not start the one-minute wait.
    private var lastSwitchFetchAt = 0L
    private var lastShellFetchAt = 0L
    // feedSession rises on every refreshFeed, every successful refresh and every reset. page
    // counts the restarts done by loadNextPage and drives both the key suffix and the again flag.
    // loadJob is the one feed request that refreshFeed, refresh, loadMoreReels and loadNextPage
    // all share.
    private var feedSession = 0; private var page = 0; private var loadJob: Job? = null
    // pending is read and written only inside mutex.withLock. accountKey is the last account seen
    // by refreshFeed or loadResults.
    private val pending = mutableListOf<ReelSeen>(); private var accountKey: String? = null; private val mutex = Mutex()
    private var sideFeedJob: Job? = null
    private var sideFeedPage = 0
    // Counts empty pages in a row while the server still reports more; loadMoreReels resets it to
    // 0.
    private var emptyPageRetries: Int = 0
    // Stops loadSaved from starting a second request while one is running.
    private val loadingSaved = MutableStateFlow(false)
    private val loadingMoreState = MutableStateFlow(false)
    // The ten-second flush timer; recordReelSeen starts a new one only when none is active.
    private var backgroundJob: Job? = null
    private var loadCounter = 0
    private var lastFetchAt = 0L
    private var nextSeenFlushAt = 0L

    // Switches are refetched at most once a minute unless forced.
    fun refreshSwitches(force: Boolean = false) {
        // Example: with a fetch at 100_000 ms, a call at 150_000 ms returns, because 50_000 is
        // under 60_000; a call at 170_000 ms fetches again.
        if (!force && _switches.value != null && clock() - lastSwitchFetchAt < 60_000) return
        scope.launch {
            // A failure leaves any earlier switches in place and falls back to ReelSwitches(false)
            // only when nothing is known yet.
            when (val result = repository.getSwitches()) {
                is ApiResult.Success -> { lastSwitchFetchAt = clock(); _switches.value = result.value }
                else -> if (_switches.value == null) _switches.value = ReelSwitches(false)
            }
        }
    }

    fun refreshShell(force: Boolean = false) {
        // Unlike switches, the throttle applies only while a shell is present, so a missing shell
        // is fetched on every call.
        if (!force && clock() - lastShellFetchAt < 60_000 && _appShell.value != null) return
        scope.launch {
            // A success with an empty nav counts as no answer: the shell and lastShellFetchAt stay
            // unchanged, so the next call fetches again.
            when (val result = repository.getAppShell()) {
                is ApiResult.Success -> if (result.value.nav.isNotEmpty()) {
                    lastShellFetchAt = clock()
                    // Data-class equality: an unchanged shell neither emits a new value nor
                    // rewrites the cache.
                    if (result.value != _appShell.value) {
                        _appShell.value = result.value
                        // Failures while caching the shell are ignored.
                        runCatching { cacheWriter(json.encodeToString(AppShell.serializer(), result.value)) }
                    }
                }
                else -> Unit
            }
        }
    }

    fun refreshFeed(feedbackItemId: String? = null, force: Boolean = false) {
        // An account change clears every state through reset before loading, so items of the
        // previous account never mix with the new feed.
        val latestAccountKey = accountKeyProvider(); if (latestAccountKey != accountKey) { reset(); accountKey = latestAccountKey }
        // A loaded or loading feed is left as it is unless force is set. Passing feedbackItemId
        // always reloads, starting from that item.
        val current = mutableFeedState.value; if (!force && feedbackItemId == null && (current.loaded || current.loading)) return
        // Cancels the running feed request and clears paging and quiz marks. The session is kept
        // in a local, so the coroutine writes the generation it was started for even after later
        // increments.
        loadJob?.cancel(); feedCursor = null; page = 0; mutableAnswerState.value = emptyMap(); val session = ++feedSession
        mutableFeedState.value = FeedState(loading = true, generation = session)
        loadJob = scope.launch {
            when (val result = repository.getFeed(cursor = null, start = feedbackItemId)) {
                is ApiResult.Success -> {
                    feedCursor = result.value.cursor
                    val items = result.value.items.showableItems()
                    // Replaces the whole state, so flags such as loadingMore and ended go back to
                    // their defaults.
                    mutableFeedState.value = FeedState(items = items, hasMore = result.value.hasMore, loaded = true, generation = session)
                }
                else -> mutableFeedState.value = FeedState(failed = true, generation = session)
            }
        }
    }

    // Pull-to-refresh: the current items stay visible, flagged refreshing, until the new first
    // page arrives.
    fun refresh() {
        val state = mutableFeedState.value
        if (state.refreshing || state.loading) return
        // A feed that never loaded gets a full load, with loading shown, instead.
        if (!state.loaded) { refreshFeed(force = true); return }
        loadJob?.cancel()
        mutableFeedState.update { it.copy(loadingMore = false, refreshing = true) }
        loadJob = scope.launch {
            when (val result = repository.getFeed(cursor = null)) {
                is ApiResult.Success -> {
                    feedCursor = result.value.cursor
                    // page, the answers and the generation change only on success, so a failed
                    // refresh keeps the current pages and quiz marks and only clears refreshing.
                    page = 0
                    mutableAnswerState.value = emptyMap()
                    val items = result.value.items.showableItems()
                    val hasMore = result.value.hasMore
                    feedSession++
                    mutableFeedState.value = FeedState(items = items, hasMore = hasMore, loaded = true, generation = feedSession)
                }
                else -> mutableFeedState.update { it.copy(refreshing = false) }
            }
        }
    }

    // Example: with 10 items (lastIndex 9), index 6 gives fromEnd 3 and may load, while index 5
    // gives 4 and returns.
    fun onPageChanged(currentIndex: Int) {
        // Only the last four pages trigger loading.
        val fromEnd = mutableFeedState.value.items.lastIndex - currentIndex
        if (fromEnd > 3) return
        // While the server has more, the cursor is followed. Otherwise, within the last two items,
        // loadNextPage restarts the feed.
        if (mutableFeedState.value.hasMore) loadMoreReels()
        else if (fromEnd <= 1 && !mutableFeedState.value.loadingMore) loadNextPage()
    }

    fun loadMoreReels() {
        val state = mutableFeedState.value
        // Several flags are checked: a fetch is refused while the feed is loading, appending,
        // refreshing, not yet loaded or has nothing more.
        if (!state.loaded || state.loading || state.loadingMore || state.refreshing || !state.hasMore) return
        // The job check also covers the window before a launched coroutine has set any flag.
        if (loadJob?.isActive == true) return
        mutableFeedState.update { it.copy(loadingMore = true) }
        loadJob = scope.launch {
            // again is true once loadNextPage has restarted the feed at least once.
            when (val response = repository.getFeed(feedCursor, again = page > 0)) {
                is ApiResult.Success -> {
                    val data = successValue(response)
                    feedCursor = data.cursor
                    var newItems: List<ReelFeedItem> = emptyList()
                    // newItems is captured from inside the update lambda. update may run the
                    // lambda again under contention, and the last run matches the state that was
                    // written.
                    mutableFeedState.update { prev ->
                        newItems = appendFeedItems(
                            currentItems = prev.items,
                            incoming = data.items.showableItems(),
                        )
                        prev.copy(
                            items = prev.items + newItems,
                            loadingMore = false,
                            hasMore = data.hasMore,
                        )
                    }
                    // A page with nothing new while more remain is retried a few times.
                    if (newItems.isEmpty() && data.hasMore && emptyPageRetries < 3) {
                        // Example: the first empty page raises the counter to 1 and retries, and
                        // so do the second and third. A fourth empty page in a row finds 3, so it
                        // falls through and the counter is reset.
                        emptyPageRetries += 1
                        // The job is cleared because this coroutine's job is still active and
                        // would make the guard in loadMoreReels return. loadingMore is already
                        // false from the update above.
                        loadJob = null
                        // Called from inside this coroutine; it launches a new job through the
                        // same guards.
                        loadMoreReels()
                    } else {
                        // Any page that added items, or a server that has no more, ends the retry
                        // run.
                        emptyPageRetries = 0
                    }
                }
                else -> {
                    // Holding loadingMore for 1.5 s keeps loadMoreReels from firing again right
                    // after a failure.
                    delay(1500)
                    mutableFeedState.update { it.copy(loadingMore = false) }
                }
            }
        }
    }

    fun loadNextPage() {
        val state = mutableFeedState.value
        // Runs only after the server reports no more pages and something is on screen; it fetches
        // the feed again from the start.
        if (!state.loaded || state.loading || state.loadingMore || state.hasMore || state.items.isEmpty()) return
        if (loadJob?.isActive == true) return
        // page rises before the request so that appendFeedItems suffixes keys with the new number.
        // Example: on the first restart, key "r9" becomes "r9#1" and does not clash with the
        // original.
        page += 1
        feedCursor = null
        mutableFeedState.update { it.copy(loadingMore = true, ended = false) }
        loadJob = scope.launch {
            when (val response = repository.getFeed(null, again = true)) {
                is ApiResult.Success -> {
                    val data = successValue(response)
                    feedCursor = data.cursor
                    // ended is taken from the showable incoming items, before duplicates are
                    // removed.
                    val incoming = data.items.showableItems()
                    mutableFeedState.update { prev ->
                        prev.copy(
                            items = prev.items + appendFeedItems(
                                currentItems = prev.items,
                                incoming = incoming,
                            ),
                            loadingMore = false,
                            hasMore = data.hasMore,
                            ended = incoming.isEmpty(),
                        )
                    }
                }
                else -> {
                    // Undoes the increment, so the next attempt reuses the same page number and
                    // key suffix.
                    page -= 1
                    mutableFeedState.update {
                        it.copy(
                            loadingMore = false,
                            ended = true,
                        )
                    }
                }
            }
        }
    }

    // Keeps only items that can be drawn: a question needs at least two options, a notice needs
    // its notice body, a reel needs a non-blank video URL and key, and an offer needs cards. Any
    // other type is dropped; for example, a question with one option is dropped.
    private fun List<ReelFeedItem>.showableItems(): List<ReelFeedItem> = filter {
        when (it.type) {
            "question" -> (it.question?.options?.size ?: 0) >= 2
            "notice" -> it.notice != null
            "reel" -> !it.reel?.video?.url.isNullOrBlank() && !it.key.isNullOrBlank()
            "offer" -> it.cards.isNotEmpty()
            else -> false
        }
    }

    // Returns only the items to add, not the merged list; the caller appends them.
    private fun appendFeedItems(
        currentItems: List<ReelFeedItem>,
        incoming: List<ReelFeedItem>,
    ): List<ReelFeedItem> {
        // seenKeys starts from the keys on screen. Because add returns false for a key already
        // present, repeats inside incoming are dropped as well.
        val seenKeys: MutableSet<String> = currentItems.mapTo(mutableSetOf()) { it.key }
        return incoming.mapNotNull { item ->
            val nextItem = if (page > 0) item.copy(key = item.key + "#" + page) else item
            nextItem.takeIf { seenKeys.add(it.key) }
        }
    }

    // The same transform runs on the feed list and the saved list, so flags and counts stay equal
    // in both. In the feed only items of type "reel" match; in the saved list any item with that
    // reel id matches.
    private fun updateReel(reelId: String, transform: (Reel) -> Reel) {
        mutableFeedState.update {
            it.copy(items = it.items.map { item ->
                if (item.type == "reel" && item.reel?.id == reelId) {
                    item.copy(reel = item.reel?.let(transform))
                } else {
                    item
                }
            })
        }
        mutableSavedItems.update { items ->
            items.map { item ->
                if (item.reel?.id == reelId) {
                    item.copy(reel = item.reel?.let(transform))
                } else {
                    item
                }
            }
        }
    }

    // Prefers the feed copy. A reel shown only in the saved list is still found there.
    private fun findReel(reelId: String): Reel? {
        return mutableFeedState.value.items.firstOrNull { it.reel?.id == reelId }?.reel
            ?: mutableSavedItems.value.firstOrNull { it.reel?.id == reelId }?.reel
    }

    // The liked argument is the state to leave. The reel flips only when it is in that state;
    // otherwise it is returned unchanged. Example: toggleLike(true, reel liked with 5 likes) gives
    // unliked with 4, floored at 0.
    private fun toggleLike(liked: Boolean, reel: Reel): Reel = if (reel.liked == liked) {
        reel.copy(
            likes = (reel.likes + (if (liked) -1 else 1)).coerceAtLeast(0),
            liked = liked.not(),
        )
    } else {
        reel
    }

    fun setLiked(reelId: String, liked: Boolean? = null) {
        val existing = findReel(reelId) ?: return
        // A null liked means toggle. Asking for the state the reel already has returns without a
        // request.
        val isLiked = liked ?: existing.liked.not()
        if (isLiked == existing.liked) return
        // Passing !isLiked flips only a reel still in the old state. Example: liking an unliked
        // reel with 10 likes gives liked with 11. A failed request calls toggleLike(isLiked),
        // which flips it back.
        updateReel(reelId) { toggleLike(!isLiked, it) }
        scope.launch {
            when (val response = repository.likeReel(reelId, isLiked)) {
                is ApiResult.Success -> {
                    val data = successValue(response)
                    // The server count is applied only if the reel still has the requested state,
                    // so a later tap by the user is not overwritten.
                    updateReel(reelId) { reel ->
                        if (reel.liked == isLiked) {
                            reel.copy(likes = data.count)
                        } else {
                            reel
                        }
                    }
                }
                else -> updateReel(reelId) { toggleLike(isLiked, it) }
            }
        }
    }

    fun setSavedState(reelId: String, saved: Boolean? = null) {
        val existing = findReel(reelId) ?: return
        // A null saved means toggle; a request for the state already held does nothing.
        val isSaved = saved ?: !existing.saved
        if (isSaved == existing.saved) return

        updateReel(reelId) { applyMarked(isSaved, it) }
        // Unsaving removes the reel from the saved list at once. Saving does not add it there;
        // loadSaved refreshes that list.
        if (!isSaved) {
            mutableSavedItems.update { current -> current.filterNot { it.reel?.id == reelId } }
        }
        scope.launch {
            when (val result = repository.saveReel(reelId, isSaved)) {
                is ApiResult.Success -> updateReel(reelId) { reel ->
                    if (reel.saved == isSaved) {
                        // Takes the server's count only while the reel is still in the requested
                        // state.
                        reel.copy(saves = successValue(result).count)
                    } else {
                        reel
                    }
                }

                else -> updateReel(reelId) { reel ->
                    // Roll back the optimistic change when the server call fails
                    if (reel.saved == isSaved) {
                        // Example: a failed save of a reel whose count went to 5 restores unsaved
                        // with 4.
                        reel.copy(
                            saved = !isSaved,
                            saves = (reel.saves + if (isSaved) -1 else 1).coerceAtLeast(0),
                        )
                    } else {
                        reel
                    }
                }
            }
        }
    }

    fun shareReel(reelId: String) {
        // The share count rises at once, and the request's answer is not used.
        updateReel(reelId) { incrementShares(it) }
        scope.launch { repository.shareReel(reelId) }
    }

    fun tapCard(reelId: String, kind: String? = null, cardId: String? = null) {
        // Fire and forget: the state is not changed and the answer is not used.
        scope.launch {
            repository.tapCard(reelId, kind, cardId)
        }
    }

    fun hideReel(reelId: String) {
        // Drops items that carry the reel or refer to it through their own reelId field.
        mutableFeedState.update { state ->
            state.copy(items = state.items.filterNot { it.reel?.id == reelId || it.reelId == reelId })
        }
        mutableSavedItems.update { current -> current.filterNot { it.reel?.id == reelId } }
        scope.launch { repository.markNotInterested(reelId) }
    }

    fun loadSaved() {
        if (loadingSaved.value) return
        loadingSaved.value = true
        // On failure the saved list keeps its old contents; the guard flag is cleared either way.
        scope.launch {
            val result = repository.getSaved()
            if (result is ApiResult.Success) {
                mutableSavedItems.value = successValue(result).items.showableItems()
            }
            loadingSaved.value = false
        }
    }

    fun recordReelSeen(reelId: String, durationMs: Long, completed: Boolean) {
        // Very short views are not recorded; queued views are flushed once five have built up
        if (reelId.isBlank() || durationMs < 300L) return
        scope.launch {
            val count = mutex.withLock {
                // Durations are capped at 600_000 ms, so a 900_000 ms view is queued as 600_000.
                // The size is read under the same lock.
                pending += ReelSeen(reelId, durationMs.coerceAtMost(600_000), completed)
                pending.size
            }
            // The fifth queued view sends a batch at once. Below that, a ten-second timer starts
            // if none is running, so even a single view is sent within about ten seconds.
            if (count >= 5) {
                flushPending()
            } else if (backgroundJob?.isActive != true) {
                backgroundJob = scope.launch(block = timeoutBlock(this@ReelFeedController))
            }
        }
    }


    fun flushPending() {
        scope.launch {
            // Taking and clearing the queue under the lock means two overlapping flushes never
            // send the same events.
            val batch = mutex.withLock { pending.toList().also { pending.clear() } }
            if (batch.isEmpty()) return@launch
            val result = repository.markSeen(batch)
            if (result !is ApiResult.Success) {
                // Put the batch back in front, bounded to 40 entries.
                mutex.withLock {
                    // Failed events go back in front of newer ones. The check uses the queue size
                    // before reinsertion: 39 queued plus a failed batch of 5 gives 44.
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
        // Replaces the whole sheet state, so threads, replyTo and any error from the previous reel
        // are dropped before the first page arrives.
        mutableCommentsState.value = CommentsState(reelId = reelId, loading = true)
        scope.launch {
            val result = repository.getComments(reelId, first = threadId)
            // The update is skipped when another reel's sheet was opened while the request ran.
            mutableCommentsState.update { state ->
                if (state.reelId != reelId) return@update state
                when (result) {
                    is ApiResult.Success -> successValue(result).let {
                        state.copy(comments = it.comments, loading = false, hasMore = it.hasMore)
                    }
                    else -> state.copy(loading = false, error = "Could not load the comments.")
                }
            }
            // toggleThread toggles, so it is called only when the thread is not already open, and
            // only if that comment is loaded and has replies.
            val latest = commentsState.value
            if (threadId != null &&
                latest.reelId == reelId &&
                latest.comments.any { it.id == threadId && it.replies > 0 } &&
                latest.threads[threadId]?.open != true
            ) {
                toggleThread(threadId)
            }
        }
    }

    /** Loads the next page, paged on the last loaded comment. */
    fun loadMoreComments() {
        val state = commentsState.value
        val reelId = state.reelId ?: return
        // With no loaded comment there is nothing to page from, so it returns even when hasMore is
        // set.
        val before = state.comments.lastOrNull() ?: return
        if (state.loading || !state.hasMore) return
        mutableCommentsState.update { it.copy(loading = true) }
        scope.launch {
            // Pages by the at value of the last loaded comment; comments already listed are
            // filtered out by id.
            val result = repository.getComments(reelId = reelId, before = before.at)
            mutableCommentsState.update { current ->
                if (current.reelId != reelId) return@update current
                when (result) {
                    is ApiResult.Success -> successValue(result).let { page ->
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
    fun selectComment(comment: ReelComment?) = mutableCommentsState.update { it.copy(error = null, replyTo = comment) }


    // A thread that does not exist yet is created from the default ReplyThread before the
    // transform runs.
    private fun updateThread(commentId: String, transform: (ReplyThread) -> ReplyThread) {
        mutableCommentsState.update { state ->
            val draft = state.threads[commentId] ?: ReplyThread()
            state.copy(threads = state.threads + (commentId to transform(draft)))
        }
    }

    // Updates both the top-level copy and any copy inside a loaded thread, so a liked reply shows
    // the same count in each place.
    private fun updateComment(id: String, transform: (ReelComment) -> ReelComment) {
        mutableCommentsState.update { state ->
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

    // Searches top-level comments first, then the replies of every loaded thread.
    private fun findComment(id: String): ReelComment? {
        val state = commentsState.value
        return state.comments.firstOrNull { it.id == id }
            ?: state.threads.values.firstNotNullOfOrNull { draft ->
                draft.replies.firstOrNull { it.id == id }
            }
    }

    /** Opens or closes the thread of [threadId]; fetches it when neither loaded nor loading. */
    fun toggleThread(threadId: String) {
        val current = mutableCommentsState.value.threads[threadId] ?: ReplyThread()
        if (current.open) {
            updateThread(threadId) { closeThread(it) }
            return
        }
        updateThread(threadId) { openThread(it) }
        // Uses the state read before openThread, so a fetch already running is not started again.
        if (!current.loaded && !current.loading) loadReplies(threadId)
    }

    /** Fetches more of the thread of [threadId] when it has more and isn't loading. */
    fun loadMoreReplies(threadId: String) {
        // Returns when the thread was never created, as well as when it is loading or has no more.
        val current = commentsState.value.threads[threadId] ?: return
        if (current.loading || !current.hasMore) return
        loadReplies(threadId)
    }

    /** Closes a reply thread; its replies stay for the next open. */
    private fun closeThread(thread: ReplyThread): ReplyThread = thread.copy(open = false)

    /** Opens a reply thread, loading while its replies are not yet fetched. */
    private fun openThread(thread: ReplyThread): ReplyThread = thread.copy(open = true, loading = thread.loading || !thread.loaded)

    private fun loadReplies(commentId: String) {
        val reelId = mutableCommentsState.value.reelId ?: return
        // The cursor is null for the first page and the stored next after that.
        val cursor = mutableCommentsState.value.threads[commentId]?.next
        updateThread(commentId) { it.copy(loading = true) }
        scope.launch {
            val result = repository.getCommentsPage(commentId, cursor)
            // Drop the answer when another reel's comments are open by now.
            if (mutableCommentsState.value.reelId != reelId) return@launch
            updateThread(commentId) { draft ->
                if (result is ApiResult.Success) {
                    val page = successValue(result)
                    // Fetched replies are merged with those already held, deduplicated by id and
                    // sorted with reelCommentOrder, so a reply added by sendComment and later
                    // fetched shows once. A page without next keeps the old cursor.
                    draft.copy(
                        replies = (draft.replies + page.comments).distinctBy { it.id }.sortedWith(reelCommentOrder),
                        loading = false,
                        hasMore = page.hasMore,
                        next = page.next ?: draft.next,
                        loaded = true,
                    )
                } else {
                    draft.copy(loading = false)
                }
            }
        }
    }

    fun toggleCommentLike(commentId: String) {
        val reelId = mutableCommentsState.value.reelId ?: return
        val comment = findComment(commentId) ?: return
        var started = false
        // A check-and-add done in one atomic update: a second tap on the same comment while its
        // request runs is ignored. started keeps the result of the lambda's last run.
        likesInFlight.update { current ->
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
        // The new value comes from the snapshot taken before the request, and that snapshot is
        // also the rollback target.
        val nextLiked = !comment.liked
        // The count moves by one at once and is not floored here.
        updateComment(commentId) { it.copy(liked = nextLiked, likes = it.likes + if (nextLiked) 1 else -1) }
        scope.launch {
            val result = repository.likeComment(commentId, nextLiked)
            // The comment is released before the reel check, so it can be tapped again even if the
            // sheet has changed.
            likesInFlight.update { it - commentId }
            if (mutableCommentsState.value.reelId != reelId) return@launch
            when (result) {
                is ApiResult.Success ->
                    updateComment(commentId) {
                        // Uses the server's count; if the server leaves liked null, the requested
                        // value stays.
                        val marked = successValue(result)
                        it.copy(
                            likes = marked.count,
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
        // Blank text, or a send already running, returns without calling onResult.
        if (message.isEmpty() || state.sending) {
            return
        }
        // The reply target is read before launch. Where the comment lands depends on the parentId
        // the server returns.
        val replyTo = state.replyTo
        mutableCommentsState.update { it.copy(sending = true, error = null) }
        scope.launch {
            when (val result = repository.addComment(reelId, message, replyTo?.id)) {
                is ApiResult.Success -> {
                    val comment = successValue(result).comment
                    val parentId = comment.parentId
                    mutableCommentsState.update { current ->
                        if (current.reelId != reelId) {
                            current
                        } else if (parentId == null) {
                            // A top-level comment goes to the head of the list, and the reply
                            // target is cleared.
                            current.copy(
                                comments = listOf(comment) + current.comments,
                                sending = false,
                                replyTo = null,
                            )
                        } else {
                            // For a reply, the thread is created if needed, the parent's reply
                            // count rises by one and the reply is added with the thread opened.
                            val thread = current.threads[parentId] ?: ReplyThread()
                            val comments =
                                current.comments.map {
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
                        // The count is read after the increment. Example: a parent that had 0
                        // replies now shows 1, so nothing is fetched and the thread is marked
                        // loaded. A parent that had 2 shows 3, so the other replies are fetched.
                        if (needsFetch && (findComment(parentId)?.replies ?: 0) > 1) {
                            loadReplies(parentId)
                            fetched = true
                        }
                    }
                    if (!fetched && parentId != null) {
                        updateThread(parentId) { it.copy(loaded = true) }
                    }
                    // Runs even when the sheet has since changed, since the reel itself did get a
                    // comment.
                    updateReel(reelId) { it.copy(comments = it.comments + 1) }
                    // Called from the scope's coroutine, which runs on Dispatchers.Default unless
                    // another scope is injected.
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
                    // Other result kinds get the fixed text, since they carry no message.
                    mutableCommentsState.update { it.copy(sending = false, error = "Could not send your comment.") }
                    onResult(false)
                }
            }
        }
    }

    fun loadResults(force: Boolean) {
        // A different account starts from a clean state.
        val nextAccountKey = accountKeyProvider()
        if (nextAccountKey != accountKey) {
            reset()
            accountKey = nextAccountKey
        }
        val current = mutableDetailState.value
        // Returns while loading, and also when results are loaded and force is not set.
        if (current.loading || (!force && current.loaded)) return
        mutableDetailState.update { it.copy(loading = true, failed = false) }
        scope.launch {
            // A null argument asks for the newest results.
            val result = repository.getMyResults(null)
            if (result is ApiResult.Success) {
                mutableDetailState.value = ResultsState(
                    summary = successValue(result).summary,
                    attempts = successValue(result).attempts,
                    loading = false,
                    failed = false,
                    hasMore = successValue(result).hasMore,
                    loaded = true,
                )
            } else {
                // failed is set only when nothing was loaded before, so a failed forced reload
                // keeps the old list without an error.
                mutableDetailState.update { state -> state.copy(loading = false, failed = !state.loaded) }
            }
        }
    }

    fun loadMoreResults() {
        val current = mutableDetailState.value
        // Pages by the at value of the oldest attempt listed; with no attempts it returns.
        val oldest = current.attempts.lastOrNull() ?: return
        if (current.loading || !current.hasMore) return
        mutableDetailState.update { it.copy(loading = true) }
        scope.launch {
            val result = repository.getMyResults(oldest.at)
            mutableDetailState.update { state ->
                if (result !is ApiResult.Success) {
                    state.copy(loading = false)
                } else {
                    // Skip attempts that are already listed.
                    val seen = state.attempts.mapTo(HashSet()) { it.attemptId }
                    // Adds only attempts whose attemptId is not already listed.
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
        // Only the flush timer is cancelled here; the queued events are cleared by the coroutine
        // at the end.
        backgroundJob?.cancel()
        feedCursor = null
        page = 0
        lastFetchAt = 0L
        nextSeenFlushAt = 0L
        // The generation still rises, so observers can tell the cleared feed from the one before.
        mutableFeedState.value = FeedState(generation = ++feedSession)
        mutableCommentsState.value = CommentsState()
        mutableAnswerState.value = emptyMap()
        mutableDetailState.value = ResultsState()
        mutableSavedItems.value = emptyList()
        mutableBusy.value = null
        // With switches null, the next refreshSwitches fetches whatever the time since the last
        // fetch.
        _switches.value = null
        // Clearing waits for mutex, so it never runs during another holder of the lock.
        scope.launch { mutex.withLock { pending.clear() } }
    }

    // The !! throws a NullPointerException if a success carries a null value.
    private fun <T> successValue(result: ApiResult.Success<T>): T = result.value!!

    private fun applyLike(liked: Boolean, reel: Reel): Reel = reel.copy(liked = liked, likes = (reel.likes + if (liked) 1 else -1).coerceAtLeast(0))

    // Sets the saved flag and moves the count by one, floored at 0.
    private fun applyMarked(saved: Boolean, reel: Reel): Reel = reel.copy(saved = saved, saves = (reel.saves + if (saved) 1 else -1).coerceAtLeast(0))

    private fun incrementShares(reel: Reel): Reel = reel.copy(shares = reel.shares + 1)

    fun deleteComment(commentId: String) {
        // Kept whole so that a failed delete can restore it.
        val snapshot = mutableCommentsState.value
        val reelId = snapshot.reelId ?: return
        val target = findComment(commentId) ?: return
        // Deleting a reply lowers its parent's reply count instead of dropping a whole thread.
        val parentId = target.parentId
        mutableCommentsState.update { detail ->
            if (parentId == null) {
                // A top-level delete also drops its thread. replyTo is cleared when it is the
                // comment or one of its replies.
                detail.copy(
                    comments = detail.comments.filter { it.id != commentId },
                    threads = detail.threads - commentId,
                    replyTo = detail.replyTo.takeIf { to ->
                        to?.id != commentId && to?.parentId != commentId
                    },
                )
            } else {
                // A reply delete lowers the parent's count, floored at 0, removes the reply from
                // its thread and clears replyTo only when it is that reply.
                detail.copy(
                    comments = detail.comments.map {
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
            when (val result = repository.deleteComment(commentId)) {
                is ApiResult.Success -> {
                    // Prefer the server's count when it is positive; otherwise take off the
                    // comment itself plus, for a top-level comment, all of its replies.
                    val remaining = successValue(result).gone.takeIf { it > 0 }
                        ?: (1 + if (parentId == null) target.replies else 0)
                    // Example: a top-level comment with 3 replies and a gone value of 0 takes 4
                    // off, so a reel showing 10 comments drops to 6, floored at 0.
                    updateReel(reelId) {
                        it.copy(comments = (it.comments - remaining).coerceAtLeast(0))
                    }
                }
                else -> {
                    // Revert the optimistic removal, but only while still the same open post.
                    mutableCommentsState.update { detail ->
                        if (detail.reelId == reelId) {
                            // The whole snapshot returns, so changes made to the sheet since the
                            // delete began are replaced as well; only the current sending flag is
                            // kept.
                            snapshot.copy(sending = detail.sending)
                        } else {
                            detail
                        }
                    }
                }
            }
        }
    }

    fun clearComments() {
        // Resets the sheet to its default, so any request still running for the old reel has its
        // answer dropped by the reelId checks.
        mutableCommentsState.value = CommentsState()
    }

    /** Marks or unmarks an option locally. */
    fun toggleSelectedOption(questionId: String, optionId: String, allowMultiple: Boolean) {
        val current = mutableAnswerState.value[questionId] ?: AnswerState()
        // Marks are frozen while an answer is being checked or once a verdict arrived.
        if (current.result != null || current.sending) return
        // Example: with multiple allowed and [a] marked, tapping a gives [] and tapping b gives
        // [a, b]. With a single choice, tapping b gives [b].
        val selected = when {
            !allowMultiple -> listOf(optionId)
            optionId in current.selected -> current.selected - optionId
            else -> current.selected + optionId
        }
        // Editing the marks clears any earlier error for that question.
        mutableAnswerState.update { it + (questionId to current.copy(selected = selected, error = null)) }
    }

    /** Sends marked options for verification. */
    fun submitAnswer(reelId: String, questionId: String, secs: Int) {
        // A question never touched has no state, so nothing is sent; at least one mark is also
        // required.
        val current = mutableAnswerState.value[questionId] ?: return
        if (current.result != null || current.sending || current.selected.isEmpty()) return
        mutableAnswerState.update { it + (questionId to current.copy(sending = true, error = null)) }
        scope.launch {
            // Sends the marks from the snapshot. Later writes copy that snapshot, so the selection
            // stays unchanged; edits are blocked while sending.
            when (val result = repository.submitAnswer(reelId, questionId, current.selected, secs)) {
                is ApiResult.Success -> mutableAnswerState.update {
                    it + (questionId to current.copy(sending = false, result = successValue(result)))
                }
                is ApiResult.Failure -> mutableAnswerState.update {
                    it + (questionId to current.copy(
                        sending = false,
                        error = result.message.orEmpty().ifBlank { "Could not check your answer. Try again." },
                    ))
                }
                else -> mutableAnswerState.update {
                    it + (questionId to current.copy(sending = false, error = "Could not check your answer. Try again."))
                }
            }
        }
    }
}

// Links invokedynamic call sites and dynamic constants, caching each linkage result per cell.
private class CallSiteLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
) {
    /**
     * Throws the stored error when there is one, and otherwise returns the stored value, which may
     * be null.
     */
    private fun get(): Any? {
        val linkageError = error
        if (linkageError != null) {
            throw linkageError
        }
        return value
    }

    companion object {
        /**
         * A fixed array of four slots, indexed by cell number; each slot starts null.
         */
        private val cells = AtomicReferenceArray<CallSiteLinkage?>(4)

        /**
         * compareAndSet fills a slot only while it is empty, so the first record stored wins and
         * every caller gets that same record back.
         */
        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage? {
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            return cells.get(cell)
        }

        /**
         * Invokes the bootstrap handle with the given arguments. The result must be a CallSite
         * whose target type equals arguments[2].
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            return try {
                val linked = bootstrap.invokeWithArguments(*arguments)
                if (linked !is CallSite) throw ClassCastException()
                if (linked.target.type() != arguments[2]) throw WrongMethodTypeException()
                linked
            } catch (linkageError: Error) {
                // Errors, linkage errors among them, pass through unchanged.
                throw linkageError
            } catch (error: Throwable) {
                // Any other throwable, including the ClassCastException and
                // WrongMethodTypeException raised above, is wrapped in a BootstrapMethodError.
                throw BootstrapMethodError(error)
            }
        }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            return try {
                val linkage = bootstrap.type()
                // The bootstrap must take at least two parameters, with a MethodHandles.Lookup
                // first; otherwise a BootstrapMethodError is thrown.
                if (linkage.parameterCount() < 2 ||
                    linkage.parameterType(0) != MethodHandles.Lookup::class.java
                ) {
                    throw BootstrapMethodError()
                }
                // The bootstrap result is passed through an identity handle for the class in
                // arguments[2]. A value that does not fit that class fails there and is wrapped as
                // a BootstrapMethodError.
                MethodHandles.identity(arguments[2] as Class<*>).invoke(
                    bootstrap.invokeWithArguments(*arguments),
                )
            } catch (linkageError: Error) {
                throw linkageError
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A cause that is already a LinkageError is
         * returned as it is.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            if (cause is LinkageError) {
                return cause
            }
            // The fallback is IncompatibleClassChangeError. The checks below pick the matching
            // error for access, missing-method and missing-field failures.
            var error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) {
                error = IllegalAccessError(thrown.message)
            }
            if (thrown is NoSuchMethodException) {
                error = NoSuchMethodError(thrown.message)
            }
            if (thrown is NoSuchFieldException) {
                error = NoSuchFieldError(thrown.message)
            }
            // The cause is the original cause when one exists, and otherwise the reflective
            // exception itself.
            error.initCause(thrown.cause ?: thrown)
            return error
        }

        /**
         * The unchecked cast is erased, so any throwable is rethrown as it is. The
         * RuntimeException return type is never produced; it lets callers write throw pass(e).
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
            throw thrown as T
        }
    }
}

/** Handler that ignores the string it receives. */
internal val noOpStringHandler: suspend (String) -> Unit = {}

/** Waits ten seconds, then calls [ReelFeedController.flushPending]. */
internal fun timeoutBlock(controller: ReelFeedController): suspend CoroutineScope.() -> Unit = {
    delay(10_000L)
    controller.flushPending()
}
