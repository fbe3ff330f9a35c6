package com.selvario.widgets

import api.HomeApi
import api.NotificationApi
import search2.SearchRepository
import com.selvario.chat.ChatStore
import com.selvario.models.NoticeData
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import api.ApiResult
import search.SearchTarget
import search.buildSubtitle
import search.classifyItem
import search.tzOffsetMinutes
import search.dateParts
import search.dateKey
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * Data layer for the widgets. Fetches notifications, home notices, search results
 * and the chat preview, and caches them as one [WidgetSnapshot] through [WidgetSnapshotStore],
 * which the widget providers read.
 *
 * Two refresh modes:
 *  - [refreshSnapshot]: re-fetches every tab once the cached snapshot is older
 *    than the given age.
 *  - [refreshChat]: rebuilds only the chat preview + unread count from the local
 *    summary list.
 */
@OptIn(ExperimentalTime::class)
class WidgetRepository(
    private val notificationApi: NotificationApi,
    private val homeApi: HomeApi,
    private val searchApi: SearchRepository,
    private val chatStore: ChatStore,
    private val isOnline: () -> Boolean,
) {
    /**
     * Unknown keys are ignored and invalid values fall back to property defaults, so a stored
     * cache with a different shape still decodes.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    private val mutex = Mutex()

    /**
     * A missing or undecodable cache yields a default snapshot instead of throwing.
     */
    fun readCachedSnapshot(): WidgetSnapshot = runCatching {
        WidgetSnapshotStore.json()?.let { json.decodeFromString(WidgetSnapshot.serializer(), it) }
    }.getOrNull() ?: WidgetSnapshot()

    /**
     * Write failures are swallowed, and the listener is notified even if the write failed.
     */
    private fun writeCachedSnapshot(snapshot: WidgetSnapshot) {
        runCatching { WidgetSnapshotStore.write(json.encodeToString(WidgetSnapshot.serializer(), snapshot)) }
        // Tell the registered listener that the data changed.
        runCatching { SnapshotListener.onChanged() }
    }

    /**
     * Returns the cached snapshot while it is signed in and younger than [maxAgeMs];
     * otherwise re-fetches every tab in parallel. A [maxAgeMs] of 0 or less always
     * re-fetches. A source that fails or times out keeps its cached value.
     */
    suspend fun refreshSnapshot(maxAgeMs: Long): WidgetSnapshot = mutex.withLock {
        val cached = readCachedSnapshot()
        val now = Clock.System.now().toEpochMilliseconds()

        if (!isOnline()) {
            // Keep an existing signed-out snapshot; otherwise store a blank one.
            if (!cached.loggedIn && cached.updatedAt != 0L) {
                return@withLock cached
            }
            val signedOut = WidgetSnapshot(updatedAt = now, loggedIn = false)
            writeCachedSnapshot(signedOut)
            return@withLock signedOut
        }
        // Only a signed-in snapshot is reused. A signed-out snapshot always triggers a refetch
        // once online.
        if (maxAgeMs > 0L && cached.loggedIn && now - cached.updatedAt < maxAgeMs) {
            return@withLock cached
        }

        // The five fetches run concurrently, each capped at 15 s. A fetch that fails or times out
        // yields null, so only that field falls back to the cached value.
        val snapshot = coroutineScope {
            val notificationsJob = async { withTimeoutOrNull(15_000L) { fetchNotificationItems() } }
            val unreadJob = async {
                withTimeoutOrNull(15_000L) {
                    (notificationApi.getUnreadCount() as? ApiResult.Success)?.value?.count
                }
            }
            val noticesJob = async { withTimeoutOrNull(15_000L) { fetchHomeItems() } }
            val searchJob = async { withTimeoutOrNull(15_000L) { fetchSearchResults() } }
            val chatJob = async { withTimeoutOrNull(15_000L) { fetchChatItems() } }

            val notifications = notificationsJob.await() ?: cached.notifications
            val unreadNotifications = unreadJob.await() ?: cached.unreadNotifications
            val notices = noticesJob.await() ?: cached.notices
            // Awaiting the same Deferred twice returns the same result, so searchItems and
            // searchDate always come from the same fetch, or both from the cache.
            val searchItems = searchJob.await()?.second ?: cached.uploads
            val searchDate = searchJob.await()?.first ?: cached.uploadsDay
            // chats and unreadChats likewise always come from the same fetch or both from the
            // cache.
            val chats = chatJob.await()?.first ?: cached.chats
            val unreadChats = chatJob.await()?.second ?: cached.unreadChats
            WidgetSnapshot(
                now, true, notifications, unreadNotifications, notices,
                chats, unreadChats, searchItems, searchDate,
            )
        }
        writeCachedSnapshot(snapshot)
        snapshot
    }

    /**
     * Rebuilds the chat preview + unread count from the local summary list and
     * writes it only if the snapshot is signed in and something changed.
     */
    suspend fun refreshChat() {
        // Shares the mutex with refreshSnapshot so the two read-modify-write cycles cannot
        // overwrite each other.
        mutex.withLock {
            val cached = readCachedSnapshot()
            if (cached.loggedIn) {
                val (items, unread) = buildChatItems()
                // Skipping unchanged data avoids a write and a listener notification.
                if (items != cached.chats || unread != cached.unreadChats) {
                    writeCachedSnapshot(cached.copy(chats = items, unreadChats = unread))
                }
            }
        }
    }

    /**
     * The snapshot becomes signed out, so the next online refresh always refetches.
     */
    suspend fun invalidateSnapshot() = mutex.withLock {
        writeCachedSnapshot(WidgetSnapshot(updatedAt = Clock.System.now().toEpochMilliseconds(), loggedIn = false))
    }

    private suspend fun fetchNotificationItems(): List<WidgetItem>? {
        val result = notificationApi.getNotifications(null, 10) as? ApiResult.Success ?: return null
        return (result.value?.items ?: emptyList()).map {
            WidgetItem(
                id = it.id, title = it.title, subtitle = it.message, time = it.createdAt,
                unread = if (it.isRead) 0 else 1,
                kind = "notification",
                open = AppOpen("notification", it.id, it.title, data = it.message),
            )
        }
    }

    private suspend fun fetchHomeItems(): List<WidgetItem>? {
        val result = homeApi.getHome() as? ApiResult.Success ?: return null
        val notices = (result.value?.data?.contents ?: emptyList())
            .flatMap { it.noticeWrapper ?: emptyList() }
            .flatMap { it.items ?: emptyList() }
        // The cap of 10 applies after flattening every content group. A notice without an id gets
        // its index in that list, e.g. "n2" for the third.
        return notices.take(10).mapIndexed { index, n ->
            val id = n.id ?: "n$index"
            val header = n.title ?: ""
            // The notice body is HTML; the widget shows plain text (tags
            // stripped, whitespace collapsed).
            val content = (n.description ?: "")
                .replace(Regex("<[^>]+>"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
            WidgetItem(
                id = id, title = header, subtitle = content, time = n.date,
                kind = "notice",
                open = AppOpen("notice", n.id, n.title, data = json.encodeToString(NoticeData.serializer(), n)),
            )
        }
    }

    private suspend fun fetchSearchResults(): Pair<String, List<WidgetItem>>? {
        val tz = tzOffsetMinutes()
        val (y, m, d) = dateParts(tz)
        val date = dateKey(y, m, d)
        val result = searchApi.fetchDay(date, null, true, null, 1, tz)
        return (result as? ApiResult.Success)?.let { r ->
            date to (r.value?.results ?: emptyList()).take(12).mapNotNull { item ->
                val open = when (val t = classifyItem(item)) {
                    is SearchTarget.Video -> AppOpen("video", t.itemId, t.title)
                    is SearchTarget.Pdf -> AppOpen("notes", t.itemId, t.title)
                    is SearchTarget.Test -> AppOpen("test", t.quizId, t.title, t.testType)
                    is SearchTarget.Course -> AppOpen("course", t.courseId, item.title)
                    is SearchTarget.Package -> AppOpen("package", t.packageId, item.title)
                    // Results classified None are dropped, so fewer than 12 items may remain.
                    SearchTarget.None -> return@mapNotNull null
                }
                WidgetItem(
                    id = item.id, title = item.title,
                    subtitle = buildSubtitle(item),
                    time = item.createdAt, kind = item.kind ?: item.type,
                    open = open,
                )
            }
        }
    }

    /** Returns (chatItems, unreadCount), or null if the chat settings are unavailable. */
    private suspend fun fetchChatItems(): Pair<List<WidgetItem>, Int>? {
        val settings = chatStore.ensureSettings() ?: return null
        // A disabled chat returns an empty result rather than null, so it replaces the cached
        // chats instead of keeping them.
        if (!settings.enabled) return Pair(emptyList(), 0)
        if (!chatStore.realtimeState.value.isConnected) chatStore.ensureRealtime()
        return buildChatItems()
    }

    /** The chat preview + unread count straight from the local summary list. */
    private fun buildChatItems(): Pair<List<WidgetItem>, Int> {
        val visible = chatStore.summaries.value.filterNot { it.archived }
        // The preview holds at most 8 chats, but the unread count covers every non-archived chat.
        val items = visible.take(8).map { s ->
            WidgetItem(
                s.id, s.title,
                if (s.lastMessage?.deleted == true) "This message was deleted" else s.lastMessage?.preview ?: "",
                s.lastMessage?.at ?: s.lastMessageAt,
                if (s.muted) 0 else s.unread,
                s.avatar, s.type,
                AppOpen("chat", s.id, s.title),
            )
        }
        // Muted chats never count. A chat marked unread counts even with zero unread messages.
        val unread = visible.count { !it.muted && (it.unread > 0 || it.markedUnread) }
        return Pair(items, unread)
    }
}
