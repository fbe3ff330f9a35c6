/*
 * Keeps the signed-in user's chat state in flows that the UI observes and feeds them from three
 * sources: ChatApi calls, a per-owner ChatCache, and a WebSocket realtime channel. Many entry
 * points call owner() first, which wipes in-memory state when the account changes. Sends pass
 * through an outbox: map access is confined to the single-thread dispatcher and each delivery runs
 * under outboxMutex. Retryable failures schedule a delayed flush, and every channel connect starts
 * one too. Read marks are merged per chat in pendingReads and handed to RetryLoop. Incoming frames
 * are re-emitted on updates and applied to open threads and the summary list.
 */
package com.selvario.chat

import api.ApiResult
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.http.DEFAULT_PORT
import io.ktor.http.URLProtocol
import io.ktor.http.encodedPath
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.send
import io.ktor.websocket.readText
import kotlinx.serialization.json.put
import kotlinx.serialization.json.buildJsonObject
import java.util.UUID
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import search2.ChatUpdate

/**
 * The signed-in user's chats: settings, the conversation list, open threads, the outbox of
 * messages not yet accepted by the server, read marks (retried), upload progress, the per-owner
 * cache and the realtime channel, whose [updates] other features read.
 */
class ChatStore(
    val api: ChatApi,
    private val http: HttpClient,
    private val fileStore: FileStore,
    private val studentIdProvider: () -> String?,
) {
    /**
     * The SupervisorJob keeps one failing child, such as a crashed collector, from cancelling the
     * realtime loop and the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Serialises [pendingReads] and the outbox. */
    val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Shared with the cache. ignoreUnknownKeys lets frames and cached files carry extra fields
     * without failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private val cache = ChatCache(fileStore, json)
    /**
     * The account whose data is in memory; it stays null until owner() first sees a signed-in
     * user. saveThread reads it directly so that saving never triggers a switch.
     */
    private var loadedOwner: String? = null

    /** Read seqs waiting to be sent, per chat (see [RetryLoop]). */
    val pendingReads: MutableMap<String, Long> = mutableMapOf()

    /**
     * Public and mutable so helpers given the store, such as ProgressUpdater, can write into it.
     * Entries are keyed by the item key, and values are whatever the progress callbacks report.
     */
    val _uploadProgressFlow = MutableStateFlow<Map<String, Float>>(emptyMap())
    val uploadProgress: StateFlow<Map<String, Float>> = _uploadProgressFlow.asStateFlow()

    private val _settings = MutableStateFlow<ChatSettings?>(null)
    val settings: StateFlow<ChatSettings?> = _settings.asStateFlow()

    private val _summaries = MutableStateFlow<List<ChatSummary>>(emptyList())
    val summaries: StateFlow<List<ChatSummary>> = _summaries.asStateFlow()
    private val _archived = MutableStateFlow<List<ChatSummary>>(emptyList())
    val archived: StateFlow<List<ChatSummary>> = _archived.asStateFlow()
    /**
     * Cursor of the next inbox page; null means there is none yet or no more. It is reset on an
     * account switch.
     */
    private var nextCursor: String? = null

    private val _threads = MutableStateFlow<Map<String, ChatThread>>(emptyMap())
    val threads: StateFlow<Map<String, ChatThread>> = _threads.asStateFlow()

    /**
     * Holds everything sendMessage needs besides the local message, so a retry rebuilds the same
     * request.
     */
    private class Outgoing(val local: ChatMessage, val replyToSeq: Long?, val media: SendMedia?, val poll: SendPoll?,
                           val event: SendEvent?, val replyFrom: ReplyFrom?, val card: SendCard?)
    /**
     * Keyed by clientId. Insertion order makes flushOutbox send the oldest waiting message first.
     */
    private val outbox = LinkedHashMap<String, Outgoing>()
    /**
     * Every deliver runs under this lock, so sends go out one at a time and a new send waits for a
     * running flush. Map access itself is confined to dispatcher.
     */
    private val outboxMutex = Mutex()
    /**
     * scheduleFlush checks this job so that only one delayed flush is pending at a time.
     */
    private var flushJob: Job? = null
    private val _sending = MutableStateFlow(SendingNow())
    val sending: StateFlow<SendingNow> = _sending.asStateFlow()

    private val _realtimeState = MutableStateFlow(RealtimeState())
    val realtimeState: StateFlow<RealtimeState> = _realtimeState.asStateFlow()
    /**
     * With the buffer, tryEmit can succeed during cancellation without suspending. There is no
     * replay, so a subscriber that joins late misses an earlier Ready.
     */
    private val _updates = MutableSharedFlow<ChatUpdate>(extraBufferCapacity = 64)
    /** The realtime channel: Ready, each Event, Closed. */
    val updates: SharedFlow<ChatUpdate> = _updates.asSharedFlow()
    private var realtimeJob: Job? = null
    /**
     * Conflated, so many ensureRealtime calls during one backoff collapse into a single early
     * wake-up.
     */
    private val kick = Channel<Unit>(Channel.CONFLATED)
    /**
     * Set only while the webSocket block runs and cleared after it ends; sendRealtime sends
     * nothing while it is null.
     */
    private var socket: WebSocketSession? = null

    /**
     * Fed by raise with tryEmit, which drops an event instead of suspending once 64 are buffered.
     */
    private val _events = MutableSharedFlow<ChatStoreEvent>(extraBufferCapacity = 64)
    /** Everything the store raises, errors included. */
    val events: SharedFlow<ChatStoreEvent> = _events.asSharedFlow()
    /**
     * Fed only through emit().
     */
    private val _notices = MutableSharedFlow<ChatStoreEvent>(extraBufferCapacity = 64)
    /** What the user is told about: [events] without the errors. */
    val notices: SharedFlow<ChatStoreEvent> = _notices.asSharedFlow()

    /**
     * Runs at construction. drop(1) skips the current value of summaries, so that collector sees
     * only later changes, while threads is collected from its current value.
     */
    init {
        scope.launch { collectEvents(this@ChatStore) }
        scope.launch { summaries.drop(1).collect(ChatsChangedCollector(this@ChatStore)) }
        scope.launch { threads.collect(EntriesChangedCollector(this@ChatStore)) }
    }

    /**
     * Suspends while the notices buffer is full.
     */
    suspend fun emit(event: ChatStoreEvent) { _notices.emit(event) }

    /**
     * Does not suspend, so non-suspending code such as apply and onMessage can call it.
     */
    private fun raise(event: ChatStoreEvent) { _events.tryEmit(event) }

    /** A failure worth retrying: no response, a server error, a timeout or a rate limit. */
    fun isRetryable(result: ApiResult<*>): Boolean =
        result is ApiResult.Failure && (result.status == null || result.status >= 500 || result.status == 408 || result.status == 429)

    /**
     * Returns null when nobody is signed in, leaving state untouched. On the first owner
     * loadedOwner is null, so there is no reconnect; a change from A to B clears everything and
     * reopens a running channel.
     */
    private fun owner(): String? {
        val owner = studentIdProvider() ?: return null
        if (owner != loadedOwner) {
            // Another account: nothing of the last one's stays in memory.
            val switched = loadedOwner != null
            loadedOwner = owner
            // Cleared before anything is fetched, so B's screens never show A's chats.
            _settings.value = null; _summaries.value = emptyList(); _archived.value = emptyList(); _threads.value = emptyMap()
            nextCursor = null
            // The channel speaks for the account whose token opened it, so it reopens with the new one.
            if (switched && realtimeJob?.isActive == true) { realtimeJob?.cancel(); realtimeJob = null; ensureRealtime() }
        }
        return owner
    }

    // ── Settings and the list ──────────────────────────────────────────────

    suspend fun ensureSettings(): ChatSettings? {
        // Called first so that an account switch has already cleared _settings before the check on
        // the next line.
        val owner = owner()
        _settings.value?.let { return it }
        // On failure the cached settings are returned but not stored in _settings, so the next
        // call tries the server again. The result is null with no owner or no cache.
        return when (val r = api.getSettings()) {
            is ApiResult.Success -> r.value.also { _settings.value = it }
            is ApiResult.Failure -> { raise(ChatError(r.message)); owner?.let { cache.loadList(it) }?.settings }
        }
    }

    /** Reloads the first page of the inbox; the cached list shows until it answers. */
    suspend fun refreshChatList(): Boolean {
        // claimOwner runs before the cache is read for this owner.
        val owner = owner() ?: return false
        cache.claimOwner(owner)
        // The cache fills the list only when memory is empty, so an already loaded list is not
        // replaced by an older copy.
        if (_summaries.value.isEmpty()) cache.loadList(owner)?.let { _summaries.value = it.chats }
        // saveList needs settings, so without them the method returns false and never fetches the
        // list.
        val settings = ensureSettings() ?: return false
        return when (val r = api.getConversations()) {
            is ApiResult.Success -> {
                nextCursor = r.value.nextCursor
                // The server page replaces the whole list in the order the server gave; it is not
                // sorted here.
                _summaries.value = r.value.conversations
                saveList(owner, settings)
                true
            }
            is ApiResult.Failure -> { raise(ChatError(r.message)); false }
        }
    }

    /** Appends the next page; false when there is none or it failed. */
    suspend fun loadMoreChats(): Boolean {
        val owner = owner() ?: return false
        // Returns false without a request when there is no further page.
        val cursor = nextCursor ?: return false
        return when (val r = api.getConversations(cursor = cursor)) {
            is ApiResult.Success -> {
                nextCursor = r.value.nextCursor
                // distinctBy keeps the first occurrence, so a chat already in the list keeps its
                // existing entry and position.
                _summaries.update { old -> (old + r.value.conversations).distinctBy { it.id } }
                // Saved only when settings are known, since the cache entry includes them.
                _settings.value?.let { saveList(owner, it) }
                true
            }
            is ApiResult.Failure -> { raise(ChatError(r.message)); false }
        }
    }

    fun hasMoreChats(): Boolean = nextCursor != null

    suspend fun loadArchived(): List<ChatSummary> {
        when (val r = api.getConversations(archived = true)) {
            is ApiResult.Success -> _archived.value = r.value.conversations
            is ApiResult.Failure -> raise(ChatError(r.message))
        }
        // After a failure this is the previous archived list, or empty.
        return _archived.value
    }

    /** Archives or restores a chat and moves it between the two lists. */
    suspend fun setArchived(chatId: String, archived: Boolean): Boolean {
        val r = api.setArchived(chatId, archived)
        if (r !is ApiResult.Success) { raise(ChatError((r as ApiResult.Failure).message)); return false }
        // Both lists are reloaded from the server instead of moving the chat locally. Their
        // results are not checked, so true is returned whenever the archive call itself succeeded.
        refreshChatList()
        loadArchived()
        return true
    }

    @OptIn(ExperimentalTime::class)
    private suspend fun saveList(owner: String, settings: ChatSettings) {
        // Only the ids of the open threads go into the list entry; thread contents are saved by
        // saveThread.
        cache.saveList(CachedList(owner, settings, _summaries.value, _threads.value.keys.toList(), Clock.System.now().toEpochMilliseconds()))
    }

    /**
     * Descending on the Boolean puts pinned chats first; LastMessageAtComparator then orders chats
     * within each group.
     */
    private fun sortChats(list: List<ChatSummary>): List<ChatSummary> =
        list.sortedWith(compareByDescending<ChatSummary> { it.pinned }.then(LastMessageAtComparator()))

    // ── Threads ────────────────────────────────────────────────────────────

    private fun updateThread(chatId: String, change: (ChatThread) -> ChatThread) {
        // A missing thread is created empty. Any update, including one from loadPage or upsert,
        // therefore leaves an entry for that chat.
        _threads.update { it + (chatId to change(it[chatId] ?: ChatThread())) }
    }

    /**
     * Items are keyed by key(), with incoming items replacing old ones. A local SENDING item with
     * clientId "c1" and seq 0 is replaced by the server copy that has the same clientId and seq
     * 12.
     */
    private fun mergeItems(old: List<ChatItem>, incoming: List<ChatItem>): List<ChatItem> {
        val byKey = LinkedHashMap<String, ChatItem>()
        old.forEach { byKey[it.key()] = it }
        incoming.forEach { byKey[it.key()] = it }
        // false sorts before true, so items with seq 0 or below follow every server message. Seqs
        // 7, 0 and 3 end up ordered 3, 7, 0.
        return byKey.values.sortedWith(compareBy<ChatItem> { it.message.seq <= 0 }.thenBy { it.message.seq })
    }

    private fun upsert(chatId: String, item: ChatItem) = updateThread(chatId) { it.copy(items = mergeItems(it.items, listOf(item))) }

    @OptIn(ExperimentalTime::class)
    private suspend fun saveThread(chatId: String) {
        // Only SENT items are cached; SENDING and FAILED items exist only in memory and the
        // outbox.
        val owner = loadedOwner ?: return
        val t = _threads.value[chatId] ?: return
        cache.saveThread(owner, chatId, CachedThread(
            t.items.filter { it.status == SendStatus.SENT }.map { it.message }, t.hasOlder, t.peerReadSeq,
            t.peerDeliveredSeq, Clock.System.now().toEpochMilliseconds(), t.syncedSeq,
        ))
    }

    /** Opens a thread: the cached messages at once, then the latest page from the server. */
    suspend fun openThread(chatId: String): ChatThread {
        val owner = owner()
        // The cache is read only when the thread is not already in memory, so live items are never
        // replaced by the older copy.
        if (_threads.value[chatId] == null && owner != null) {
            cache.loadThread(owner, chatId)?.let { c ->
                updateThread(chatId) {
                    it.copy(items = c.messages.map { m -> ChatItem(m) }, hasOlder = c.hasOlder, peerReadSeq = c.peerReadSeq,
                        peerDeliveredSeq = c.peerDeliveredSeq, syncedSeq = c.syncedSeq)
                }
            }
        }
        loadPage(chatId, null, null)
        // getValue cannot fail here, because both branches of loadPage update the thread and so
        // create its entry.
        return _threads.value.getValue(chatId)
    }

    /** Older messages, before the first loaded one. */
    suspend fun loadOlder(chatId: String): ChatThread {
        // With no thread or no first seq, before becomes null and the latest page loads instead.
        val first = _threads.value[chatId]?.firstSeq ?: 0L
        // loadPage clears this flag on success and on failure.
        updateThread(chatId) { it.copy(loadingOlder = true) }
        loadPage(chatId, first.takeIf { it > 0 }, null)
        return _threads.value.getValue(chatId)
    }

    /** Newer messages, after the last loaded one. */
    suspend fun loadNewer(chatId: String): ChatThread {
        // A last seq of 0 means after is null, which loads the latest page.
        val last = _threads.value[chatId]?.lastSeq ?: 0L
        loadPage(chatId, null, last.takeIf { it > 0 })
        return _threads.value.getValue(chatId)
    }

    private suspend fun loadPage(chatId: String, before: Long?, after: Long?) {
        when (val r = api.getMessages(chatId, beforeSeq = before, afterSeq = after)) {
            is ApiResult.Success -> {
                val page = r.value
                updateThread(chatId) { t ->
                    val items = mergeItems(t.items, page.messages.map { ChatItem(it) })
                    // Peer marks and syncedSeq only move up through maxOf: a stored peerReadSeq of
                    // 10 stays 10 when a page reports 8. A page after the last seq leaves hasOlder
                    // unchanged.
                    t.copy(
                        items = items, loaded = true, loadingOlder = false,
                        hasOlder = if (after != null) t.hasOlder else page.hasMore,
                        peerReadSeq = maxOf(t.peerReadSeq, page.peerReadSeq ?: 0),
                        peerDeliveredSeq = maxOf(t.peerDeliveredSeq, page.peerDeliveredSeq ?: 0),
                        error = null, syncedSeq = maxOf(t.syncedSeq, items.lastOrNull { it.message.seq > 0 }?.message?.seq ?: 0),
                    )
                }
                // Saved after every successful page, so the cache follows the merged state.
                saveThread(chatId)
            }
            is ApiResult.Failure -> {
                // The loaded items stay; only the error text and the loading flag change.
                updateThread(chatId) { it.copy(loadingOlder = false, error = r.message) }
                raise(ChatError(r.message))
            }
        }
    }

    /** Leaves a thread: it stays cached but is no longer marked read as messages arrive. */
    fun closeThread(chatId: String) { _threads.update { it - chatId } }

    // ── Sending and the outbox ─────────────────────────────────────────────

    @OptIn(ExperimentalTime::class)
    private fun localMessage(chatId: String, clientId: String, text: String, type: String, viewOnce: Boolean, mentions: List<ChatMention>) =
        ChatMessage(
            conversationId = chatId, senderId = _settings.value?.me ?: loadedOwner ?: "", clientId = clientId, type = type,
            text = text, viewOnce = viewOnce, mentions = mentions, createdAt = Clock.System.now().toString(),
        )

    /**
     * Sends a message. It shows at once as SENDING; when the server can't be reached it stays in
     * the outbox and is sent again later, and a refusal marks it FAILED.
     */
    suspend fun send(
        chatId: String,
        text: String,
        type: String = "text",
        replyToSeq: Long? = null,
        mentions: List<ChatMention> = emptyList(),
        media: SendMedia? = null,
        viewOnce: Boolean = false,
        poll: SendPoll? = null,
        event: SendEvent? = null,
        replyFrom: ReplyFrom? = null,
        card: SendCard? = null,
        clientId: String = UUID.randomUUID().toString(),
    ): ChatItem {
        // The local item appears as SENDING before any network work, and the outbox entry is
        // written on dispatcher.
        val out = Outgoing(localMessage(chatId, clientId, text, type, viewOnce, mentions), replyToSeq, media, poll, event, replyFrom, card)
        upsert(chatId, ChatItem(out.local, SendStatus.SENDING))
        withContext(dispatcher) { outbox[clientId] = out; publishSending() }
        // Waits behind any running flush because deliver runs under outboxMutex.
        return outboxMutex.withLock { deliver(out) }
    }

    private fun publishSending() {
        // Counts all waiting messages and those with media; callers invoke it on dispatcher
        // because it reads the outbox.
        _sending.value = SendingNow(outbox.size, outbox.values.count { it.media != null })
    }

    private suspend fun deliver(out: Outgoing): ChatItem {
        val m = out.local
        // No sendRequestId is sent from here.
        val r = api.sendMessage(m.conversationId, m.clientId, m.text, out.replyToSeq, m.type, out.media, m.viewOnce, out.poll,
            out.event, m.mentions, out.replyFrom, null, out.card)
        val item = when {
            // The server copy shares the clientId key, so it replaces the local item. fromOther
            // false means no unread increase and no ChatIncoming.
            r is ApiResult.Success -> {
                withContext(dispatcher) { outbox.remove(m.clientId); publishSending() }
                onMessage(r.value.message, fromOther = false)
                ChatItem(r.value.message)
            }
            // The message stays in the outbox and keeps SENDING status, with the failure text
            // attached, until a later flush delivers it.
            isRetryable(r) -> {
                scheduleFlush()
                ChatItem(m, SendStatus.SENDING, (r as ApiResult.Failure).message)
            }
            else -> {
                withContext(dispatcher) { outbox.remove(m.clientId); publishSending() }
                raise(ChatError((r as ApiResult.Failure).message))
                ChatItem(m, SendStatus.FAILED, r.message)
            }
        }
        // Also runs for a closed thread, which recreates its entry through updateThread.
        upsert(m.conversationId, item)
        return item
    }

    /** Sends what waits in the outbox, in order, stopping at the first that still can't go. */
    suspend fun flushOutbox() {
        outboxMutex.withLock {
            // Iterates a snapshot, so outbox removals made by deliver do not disturb the loop.
            for (out in withContext(dispatcher) { outbox.values.toList() }) {
                // Stopping at the first message still SENDING keeps later messages from overtaking
                // it. Refused messages are dropped and the loop goes on.
                if (deliver(out).status == SendStatus.SENDING) break
            }
        }
    }

    fun startOutboxFlush() {
        // Runs in the store's scope; the caller does not wait for it.
        scope.launch { flushOutbox() }
    }

    private fun scheduleFlush() {
        // Returns early while a delayed flush is pending, so repeated failures do not queue more
        // flushes.
        if (flushJob?.isActive == true) return
        // The job is given OUTBOX_RETRY_MS and the store.
        flushJob = scope.launch { DelayedRefresh(OUTBOX_RETRY_MS, this@ChatStore).flushAfterDelay(this) }
    }

    /** Uploads a file (ticket, then the PUT with progress under the item's key) and sends it. */
    suspend fun sendMedia(chatId: String, name: String, mime: String, bytes: ByteArray, viewOnce: Boolean = false, text: String = ""): ChatItem {
        // Reused for the final send, so the local item, its progress entry and the sent message
        // share one key.
        val clientId = UUID.randomUUID().toString()
        // Chosen from the MIME prefix: "image/png" gives "image", and "application/pdf" gives
        // "file".
        val type = when {
            mime.startsWith("image/") -> "image"
            mime.startsWith("video/") -> "video"
            mime.startsWith("audio/") -> "audio"
            else -> "file"
        }
        val local = localMessage(chatId, clientId, text, type, viewOnce, emptyList())
        upsert(chatId, ChatItem(local, SendStatus.SENDING))
        val ticket = api.requestUploadTicket(chatId, clientId, name, mime, bytes.size.toLong())
        // Short-circuits when the ticket fails, so no upload is attempted; each source request
        // gets its own buffer over bytes.
        val uploaded = ticket is ApiResult.Success && api.uploadFile(ticket.value, bytes.size.toLong(), mime, { p ->
            _uploadProgressFlow.update { it + (clientId to p) }
        }) { ByteArraySource(bytes)() }
        if (!uploaded) {
            // Uses the ticket's error when the ticket failed, otherwise "Upload failed". A failed
            // upload is not put in the outbox.
            val message = (ticket as? ApiResult.Failure)?.message ?: "Upload failed"
            raise(ChatError(message))
            return ChatItem(local, SendStatus.FAILED, message).also { upsert(chatId, it) }
        }
        return send(chatId, text, type, media = SendMedia((ticket as ApiResult.Success).value.key, name = name),
            viewOnce = viewOnce, clientId = clientId)
    }

    /** Downloads a message's media into the file store under [fileName], with progress under the item's key. */
    suspend fun downloadMedia(item: ChatItem, fileName: String): Boolean {
        // Returns false without touching the file store when the message has no media URL.
        val url = item.message.media?.url ?: return false
        val updater = ProgressUpdater(this, url, item)
        fileStore.writeWithSink(fileName) { sink -> updater(sink) }
        // Read after writeWithSink returns, from the flag the updater set while copying.
        return updater.downloaded
    }

    /**
     * The thread gets the server's copy only on success; the result goes back to the caller either
     * way.
     */
    suspend fun edit(chatId: String, seq: Long, text: String): ApiResult<ChatMessage> =
        api.editMessage(chatId, seq, text, null).also { if (it is ApiResult.Success) upsert(chatId, ChatItem(it.value)) }

    suspend fun delete(chatId: String, seq: Long): ApiResult<ChatMessage> =
        api.deleteMessage(chatId, seq).also { if (it is ApiResult.Success) upsert(chatId, ChatItem(it.value)) }

    // ── Read marks ─────────────────────────────────────────────────────────

    /** Marks a chat read up to [seq]; the call is retried (see [RetryLoop]) until it goes through. */
    fun markRead(chatId: String, seq: Long) {
        // The list is updated before any network call. lastReadSeq only moves forward through
        // maxOf.
        _summaries.update { list -> list.map { if (it.id == chatId) it.copy(unread = 0, markedUnread = false, lastReadSeq = maxOf(it.lastReadSeq, seq)) else it } }
        scope.launch {
            // idle is true only when no seq was pending for the chat, so one RetryLoop runs per
            // chat at a time. Calls of 10, 8 and 15 start one loop, and the pending seq ends at
            // 15.
            val idle = withContext(dispatcher) {
                val had = pendingReads[chatId]
                pendingReads[chatId] = maxOf(had ?: 0L, seq)
                had == null
            }
            if (idle) scope.launch { RetryLoop(this@ChatStore, chatId)(this) }
        }
    }

    /** Open threads whose last message is newer than the chat's read mark get marked read. */
    fun applyReadTimes(map: Map<String, ChatThread>) {
        for ((chatId, thread) in map) {
            val last = thread.lastSeq
            // Chats missing from the summary list are skipped.
            val summary = _summaries.value.firstOrNull { it.id == chatId } ?: continue
            // Threads not yet loaded are skipped, since their lastSeq does not reflect the server.
            if (thread.loaded && last > summary.lastReadSeq) markRead(chatId, last)
        }
    }

    // ── Themes and drafts (per owner, in the cache) ────────────────────────

    suspend fun themePrefs(): ThemePrefs = owner()?.let { cache.loadTheme(it) } ?: ThemePrefs()

    /** Saves a pick for one chat, or for all chats when [chatId] is null. */
    suspend fun setThemePick(chatId: String?, pick: ThemePick) {
        val owner = owner() ?: return
        val prefs = themePrefs()
        // A null chatId replaces the pick for all chats; otherwise the chat's entry is added or
        // replaced.
        cache.saveTheme(owner, if (chatId == null) prefs.copy(all = pick) else prefs.copy(chats = prefs.chats + (chatId to pick)))
    }

    /** The colours a chat shows in light or dark mode; null keeps the app's own. */
    suspend fun resolveTheme(chatId: String?, isDark: Boolean): ThemeMode? {
        // Falls back to default ChatSettings when settings cannot be had.
        val themes = (ensureSettings() ?: ChatSettings()).themes
        val serverTheme = chatId?.let { id -> _summaries.value.firstOrNull { it.id == id }?.theme }
        val pick = ChatThemeManager.resolvePick(themePrefs(), chatId, serverTheme, themes)
        // The lookup lets the resolver turn a custom theme file into a local path.
        return ChatThemeManager.resolveModeForPick(pick, isDark, themes.custom) { fileStore.getLocalPath(it) }
    }

    suspend fun drafts(): Map<String, String> = owner()?.let { cache.loadDrafts(it) } ?: emptyMap()

    suspend fun setDraft(chatId: String, text: String) {
        val owner = owner() ?: return
        val drafts = cache.loadDrafts(owner)
        // A blank text removes the chat's draft instead of storing whitespace. Each call rewrites
        // the whole draft map.
        cache.saveDrafts(owner, if (text.isBlank()) drafts - chatId else drafts + (chatId to text))
    }

    /** Forgets this device's chat cache for the recorded owner (sign-out). */
    suspend fun clearCache() { cache.purgeOtherOwners() }

    // ── Realtime ───────────────────────────────────────────────────────────

    /** Opens the realtime channel, or retries at once if it is waiting to reconnect. */
    fun ensureRealtime() {
        // While the loop is connected, a kick stays buffered, so the next backoff wait after a
        // disconnect ends at once.
        if (realtimeJob?.isActive == true) { kick.trySend(Unit); return }
        realtimeJob = scope.launch { runRealtime() }
    }

    private suspend fun runRealtime() {
        // Doubles after each wait, up to 30 s: 1, 2, 4, 8, 16, 30 seconds.
        var backoff = 1_000L
        var attempts = 0
        while (scope.isActive) {
            attempts++
            try {
                http.webSocket(request = {
                    url { protocol = URLProtocol.WS; port = DEFAULT_PORT; encodedPath = REALTIME_PATH }
                }) {
                    socket = this
                    _realtimeState.value = RealtimeState(isConnected = true)
                    // Reset on every successful connect, so the next outage starts again from 1 s.
                    attempts = 0; backoff = 1_000L
                    // Ready goes out before the initial load and the outbox flush start.
                    _updates.emit(ChatUpdate.Ready)
                    scope.launch { InitLoader(this@ChatStore)(this) }
                    startOutboxFlush()
                    // Only text frames are handled. The loop ends when the server closes the
                    // socket.
                    for (frame in incoming) if (frame is Frame.Text) onFrame(frame.readText())
                }
            } catch (e: CancellationException) {
                // tryEmit is used because the coroutine is being cancelled; the state is reset
                // before the rethrow ends the loop.
                if (_realtimeState.value.isConnected) _updates.tryEmit(ChatUpdate.Closed)
                _realtimeState.value = RealtimeState()
                throw e
            } catch (_: Exception) {
            }
            socket = null
            // Closed is emitted only when this round had connected, so failed attempts do not
            // repeat it.
            if (_realtimeState.value.isConnected) _updates.emit(ChatUpdate.Closed)
            _realtimeState.value = RealtimeState(isConnected = false, attempts = attempts)
            // Waits out the backoff, or less when ensureRealtime kicks the channel.
            withTimeoutOrNull(backoff) { kick.receive() }
            backoff = minOf(backoff * 2, 30_000L)
        }
    }

    /** Sends a request `{type, payload}` over the open realtime channel (e.g. `calls.device`); dropped while closed. */
    suspend fun sendRealtime(type: String, payload: String?) {
        // The payload goes in as a JSON string, or as null, not as a nested object.
        val body = buildJsonObject { put("type", type); put("payload", payload) }
        socket?.send(Frame.Text(body.toString()))
    }

    private suspend fun onFrame(text: String) {
        // Frames that are not JSON objects or lack a type are dropped silently.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val type = obj["type"]?.jsonPrimitive?.content ?: return
        // A missing payload becomes "{}"; any other payload is re-serialised from the parsed
        // element.
        val payload = obj["payload"]?.toString() ?: "{}"
        // Emitted before apply, so subscribers see every typed frame, including types apply
        // ignores.
        _updates.emit(ChatUpdate.Event(type, payload))
        // A payload that fails to decode is skipped instead of ending the socket loop.
        runCatching { apply(type, payload) }
    }

    private fun apply(type: String, payload: String) {
        // Unknown types are ignored. Updates and votes only touch open threads, while read marks
        // also update the summary list.
        when (type) {
            "chat.message" -> onMessage(json.decodeFromString(ChatMessageEvent.serializer(), payload).message, fromOther = true)
            "chat.update" -> json.decodeFromString(ChatUpdateEvent.serializer(), payload).let { e ->
                if (_threads.value.containsKey(e.conversationId)) upsert(e.conversationId, ChatItem(e.message))
            }
            "chat.read" -> json.decodeFromString(ChatReadEvent.serializer(), payload).let { e ->
                if (_threads.value.containsKey(e.conversationId)) updateThread(e.conversationId) { it.copy(peerReadSeq = maxOf(it.peerReadSeq, e.seq)) }
                // The summary's peer mark only moves up, even for chats without an open thread.
                _summaries.update { l -> l.map { if (it.id == e.conversationId) it.copy(peerReadSeq = maxOf(it.peerReadSeq, e.seq)) else it } }
            }
            "chat.votes" -> json.decodeFromString(ChatVotesEvent.serializer(), payload).let { e ->
                val item = _threads.value[e.conversationId]?.items?.firstOrNull { it.message.seq == e.seq } ?: return
                // Votes for a message that is not loaded, or that has no poll, are ignored.
                val poll = item.message.poll ?: return
                // When the event has no voters, the existing voters are kept.
                upsert(e.conversationId, item.copy(message = item.message.copy(poll = poll.copy(counts = e.counts, voters = e.voters ?: poll.voters))))
            }
        }
    }

    /** A message that arrived (or was accepted): into its open thread, onto its chat's line in the list. */
    private fun onMessage(message: ChatMessage, fromOther: Boolean) {
        // The thread is updated only if it is open.
        val chatId = message.conversationId
        if (_threads.value.containsKey(chatId)) upsert(chatId, ChatItem(message))
        val summary = _summaries.value.firstOrNull { it.id == chatId }
        if (summary == null) {
            // A message from someone else in a chat the list lacks triggers a full list reload;
            // one's own message there changes nothing.
            if (fromOther) scope.launch { refreshChatList() }
        } else if (message.seq > summary.lastSeq) {
            // A message the list already counts (it loaded after the message came) changes nothing.
            val changed = summary.copy(
                lastMessage = ChatLastMessage(message.seq, message.senderId, message.text, message.createdAt, message.deleted),
                lastMessageAt = message.createdAt ?: summary.lastMessageAt,
                lastSeq = message.seq,
                unread = if (fromOther && message.seq > summary.lastReadSeq) summary.unread + 1 else summary.unread,
            )
            // The list is re-sorted so the changed chat moves to its place. With lastSeq 20,
            // lastReadSeq 18 and unread 2, seq 21 from someone else gives unread 3.
            _summaries.update { list -> sortChats(list.map { if (it.id == chatId) changed else it }) }
        }
        // Raised for every message from someone else, even one the list already counted; the title
        // is empty for an unknown chat.
        if (fromOther) raise(ChatIncoming(chatId, summary?.title ?: "", summary?.avatar, message.senderName, message.text, message.seq))
    }

    /** Ends the store's work (Koin calls it when the app stops). */
    fun stop() {
        // Cancels every job launched in the scope: the realtime loop, flushes, retry loops and
        // collectors. Later launches in this scope do not run.
        scope.cancel()
    }

    companion object {
        /**
         * Relative, with no leading slash.
         */
        const val REALTIME_PATH = "v1/app/chat/ws"
        /**
         * Milliseconds, handed to the delayed outbox flush.
         */
        const val OUTBOX_RETRY_MS = 3_000L
    }
}
