package com.selvario.reels

import iS.MutableStateFlow
import iS.StateFlow
import iS.update
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReelFeedController(
    private val repository: ReelRepository,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val textProvider: () -> String,
    private val textHandler: suspend (String) -> Unit,
    private val accountKeyProvider: () -> String,
) {
    val switches: StateFlow<ReelSwitches> = MutableStateFlow(ReelSwitches())
    private val mutableFeedState = MutableStateFlow(FeedState())
    val feedState: StateFlow<FeedState> = mutableFeedState
    private val productItemsSource = MutableStateFlow<List<ReelFeedItem>>(emptyList())

    private var loadJob: Job? = null
    private var page: Int = 0
    private var activeId: String? = null
    private var emptyPageRetries: Int = 0

    fun refreshFeed() {
        val state = mutableFeedState.value
        // Continues the current cursor chain, so it runs only after the first load and while the
        // server reports more. loadNextPage covers the opposite case.
        if (!state.isLoaded || state.isLoading || state.isLoadingMore || state.isLoadingNewReels || !state.isHasMore) return
        if (loadJob?.isActive == true) return
        mutableFeedState.update { it.copy(isLoadingMore = true) }
        loadJob = scope.launch {
            when (val response = repository.getFeed(activeId, loadMore = page > 0)) {
                is ht.a.b -> {
                    val data = response.unwrap<ReelFeed, Unit, Unit>()
                    activeId = data.cursor
                    var newItems: List<ReelFeedItem> = emptyList()
                    // update may rerun this lambda under contention, so newItems is reassigned on
                    // each run and ends up holding the items actually committed.
                    mutableFeedState.update { prev ->
                        newItems = appendFeedItems(
                            currentItems = prev.items,
                            incoming = data.items.distinctItems(),
                        )
                        prev.copy(
                            items = prev.items + newItems,
                            isLoadingMore = false,
                            isHasMore = data.hasMore,
                        )
                    }
                    // A page with nothing new while more remain is retried a few times.
                    if (newItems.isEmpty() && data.hasMore && emptyPageRetries < 3) {
                        // This allows at most three extra requests. The counter resets after any
                        // page that adds items or ends the chain.
                        emptyPageRetries += 1
                        // The job is cleared because this coroutine's job is still active and
                        // would make the guard in refreshFeed return. isLoadingMore is already
                        // false from the update above.
                        loadJob = null
                        refreshFeed()
                    } else {
                        emptyPageRetries = 0
                    }
                }
                else -> {
                    // Holding isLoadingMore for 1.5 s keeps refreshFeed from firing again right
                    // after a failure.
                    delay(1500)
                    mutableFeedState.update { it.copy(isLoadingMore = false) }
                }
            }
        }
    }

    fun loadNextPage() {
        val state = mutableFeedState.value
        // Starts a fresh pass only once the cursor chain is exhausted and items are already shown.
        if (!state.isLoaded || state.isLoading || state.isLoadingMore || state.isHasMore || state.items.isEmpty()) return
        if (loadJob?.isActive == true) return
        // page is bumped before the request so appendFeedItems suffixes keys with the new page. A
        // failed request undoes the bump.
        page += 1
        activeId = null
        mutableFeedState.update { it.copy(isLoadingMore = true, isEndOfFeed = false) }
        loadJob = scope.launch {
            when (val response = repository.getFeed(null, loadMore = true)) {
                is ht.a.b -> {
                    val data = response.unwrap<ReelFeed, Unit, Unit>()
                    activeId = data.cursor
                    val incoming = data.items.distinctItems()
                    mutableFeedState.update { prev ->
                        prev.copy(
                            items = prev.items + appendFeedItems(
                                currentItems = prev.items,
                                incoming = incoming,
                            ),
                            isLoadingMore = false,
                            isHasMore = data.hasMore,
                            isEndOfFeed = incoming.isEmpty(),
                        )
                    }
                }
                else -> {
                    page -= 1
                    mutableFeedState.update {
                        it.copy(
                            isLoadingMore = false,
                            isEndOfFeed = true,
                        )
                    }
                }
            }
        }
    }

    /**
     * Keeps questions with two or more options, notices with a body, reels with a video URL and
     * key, and offers with cards. Other types are dropped.
     */
    private fun List<ReelFeedItem>.distinctItems(): List<ReelFeedItem> = filter {
        when (it.type) {
            "question" -> (it.question?.options?.size ?: 0) >= 2
            "notice" -> it.notice != null
            "reel" -> !it.reel?.video?.url.isNullOrBlank() && !it.key.isNullOrBlank()
            "offer" -> it.cards.isNotEmpty()
            else -> false
        }
    }

    private fun appendFeedItems(
        currentItems: List<ReelFeedItem>,
        incoming: List<ReelFeedItem>,
    ): List<ReelFeedItem> {
        // add returns false for a key already shown or repeated within incoming, so that item is
        // dropped.
        val seenKeys: MutableSet<String> = currentItems.mapTo(mutableSetOf()) { it.key }
        return incoming.mapNotNull { item ->
            val nextItem = if (page > 0) item.copy(key = item.key + "#" + page) else item
            nextItem.takeIf { seenKeys.add(it.key) }
        }
    }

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
        // Product items are matched by reel id alone, whatever their type.
        productItemsSource.update { items ->
            items.map { item ->
                if (item.reel?.id == reelId) {
                    item.copy(reel = item.reel?.let(transform))
                } else {
                    item
                }
            }
        }
    }

    private fun findReel(reelId: String): Reel? {
        return mutableFeedState.value.items.firstOrNull { it.reel?.id == reelId }?.reel
            ?: productItemsSource.value.firstOrNull { it.reel?.id == reelId }?.reel
    }

    /**
     * Flips only when the reel is already in the given state, and the count never drops below
     * zero. For example, liked=true with 5 likes gives liked=false with 4.
     */
    private fun toggleLike(liked: Boolean, reel: Reel): Reel = if (reel.liked == liked) {
        reel.copy(
            likes = (reel.likes + (if (liked) -1 else 1)).coerceAtLeast(0),
            liked = liked.not(),
        )
    } else {
        reel
    }

    fun setLiked(reelId: String, liked: Boolean? = null) {
        val reelIt = findReel(reelId) ?: return
        // A null argument flips the current state.
        val isLiked = liked ?: reelIt.liked.not()
        // If the reel is already in the requested state, nothing changes and no request is sent.
        if (isLiked == reelIt.liked) return
        updateReel(reelId) { toggleLike(isLiked, it) }
        scope.launch {
            when (val response = repository.markReel(reelId, isLiked)) {
                is ht.a.b -> {
                    val data = response.unwrap<ReelMarked, Unit, Unit>()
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

}
