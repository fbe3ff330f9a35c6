package com.selvario.chat.office

import api.ApiResult
import com.selvario.chat.ChatApi
import com.selvario.chat.ChatStore
import com.selvario.chat.ChatSummary
import com.selvario.chat.FileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import search2.ChatUpdate

/**
 * The office inbox for staff ("the cockpit"): home, counts and the conversation list by filter,
 * kept current by delta sync and by the `chat.office` events of the chat's realtime channel, and
 * the conversation tools that change a line of it (assign, lead, tags, notes, pause, quiet hours).
 * The other calls (quick replies, WhatsApp) are [officeApi]'s own; [chatApi] is the office inbox
 * as a chat API.
 */
class OfficeChatStore(
    officeChatApi: ChatApi,
    val officeApi: OfficeApi,
    private val chatStore: ChatStore,
    fileStore: FileStore,
    private val getOfficeAccountId: () -> String?,
    private val saveOfficeAccountId: (String) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The office inbox as a [ChatApi]: its list is the office "all" list, with no guests. */
    val chatApi: ChatApi = OfficeInboxChatApi(officeChatApi, officeApi, { getOfficeAccountId().orEmpty() }) { _, page ->
        page.counts?.let { _counts.value = it }
        page.syncToken?.let { syncToken = it }
    }

    /** The office's files, apart from the chat's own (`office-` prefix). */
    val files: FileStore = PrefixedFileStore(fileStore)

    private val _home = MutableStateFlow<OfficeHome?>(null)
    val home: StateFlow<OfficeHome?> = _home.asStateFlow()
    private val _counts = MutableStateFlow(OfficeCounts())
    val counts: StateFlow<OfficeCounts> = _counts.asStateFlow()
    private val _team = MutableStateFlow<List<OfficeTeamMember>>(emptyList())
    val team: StateFlow<List<OfficeTeamMember>> = _team.asStateFlow()
    private val _filter = MutableStateFlow(OfficeFilter.ALL)
    val filter: StateFlow<OfficeFilter> = _filter.asStateFlow()
    private val _conversations = MutableStateFlow<List<ChatSummary>>(emptyList())
    val conversations: StateFlow<List<ChatSummary>> = _conversations.asStateFlow()
    private val _notes = MutableStateFlow<List<OfficeNote>>(emptyList())

    @Volatile private var cursor: String? = null
    @Volatile private var syncToken: String? = null
    private var eventsJob: Job? = null

    /** Loads the home; an available office records its account id (office_account_id). */
    suspend fun loadHome(): ApiResult<OfficeHome> = officeApi.getHome().also { r ->
        if (r is ApiResult.Success) {
            _home.value = r.value
            _counts.value = r.value.counts
            _team.value = r.value.team
            r.value.syncToken?.let { syncToken = it }
            if (r.value.available) saveOfficeAccountId(r.value.office.userId)
        }
    }

    suspend fun refreshCounts(): Boolean = when (val r = officeApi.getCounts()) {
        is ApiResult.Success -> { _counts.value = r.value; true }
        is ApiResult.Failure -> false
    }

    suspend fun loadTeam(): Boolean = when (val r = officeApi.getTeam()) {
        is ApiResult.Success -> { _team.value = r.value.team; true }
        is ApiResult.Failure -> false
    }

    private suspend fun accountId(): String? =
        getOfficeAccountId() ?: run { loadHome(); getOfficeAccountId() }

    /** Loads the first page of the list under [filter]. */
    suspend fun load(filter: OfficeFilter = _filter.value): Boolean {
        val account = accountId() ?: return false
        val r = officeApi.list(account, filter.key, null)
        if (r !is ApiResult.Success) return false
        _filter.value = filter
        _conversations.value = r.value.conversations
        takePage(r.value)
        return true
    }

    /** Appends the next page of the current filter; false when there is none. */
    suspend fun loadMore(): Boolean {
        val account = accountId() ?: return false
        val next = cursor ?: return false
        val r = officeApi.list(account, _filter.value.key, next)
        if (r !is ApiResult.Success) return false
        _conversations.update { list -> list + r.value.conversations.filter { c -> list.none { it.id == c.id } } }
        takePage(r.value)
        return true
    }

    fun hasMore(): Boolean = cursor != null

    private fun takePage(page: OfficeListPage) {
        cursor = page.nextCursor
        page.counts?.let { _counts.value = it }
        page.syncToken?.let { syncToken = it }
    }

    /** Delta sync: applies what changed since the last token; a reset (or no token) reloads. */
    suspend fun sync(): Boolean {
        val token = syncToken ?: return load()
        return when (val r = officeApi.sync(token)) {
            is ApiResult.Success -> {
                if (r.value.reset) return load()
                r.value.changes.forEach { applyChange(it) }
                r.value.counts?.let { _counts.value = it }
                r.value.token?.let { syncToken = it }
                true
            }
            is ApiResult.Failure -> false
        }
    }

    private fun updateLine(id: String, change: (ChatSummary) -> ChatSummary) {
        _conversations.update { list -> list.map { if (it.id == id) change(it) else it } }
    }

    private suspend fun applyChange(c: OfficeChange) {
        // A conversation the list does not hold yet comes in with a reload.
        if (_conversations.value.none { it.id == c.id }) { load(); return }
        updateLine(c.id) {
            it.copy(
                lastSeq = c.lastSeq, lastMessageAt = c.lastMessageAt, lastMessage = c.lastMessage,
                lastReadSeq = c.lastReadSeq, unread = c.unread, waitingSince = c.waitingSince,
                assignedTo = c.assignedTo, assignedAt = c.assignedAt, lead = c.lead, pinned = c.pinned,
                archived = c.archived, markedUnread = c.markedUnread, muted = c.muted,
                channel = c.channel, also = c.also,
            )
        }
    }

    /** Listens to the office events of the realtime channel (and opens it). */
    fun start() {
        if (eventsJob?.isActive == true) return
        // Undispatched, so the channel is subscribed before this returns.
        eventsJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            eventFlow(chatStore.updates).collect { runCatching { onUpdate(it) } }
        }
        chatStore.ensureRealtime()
    }

    private suspend fun onUpdate(update: ChatUpdate) {
        if (update == ChatUpdate.Ready) { sync(); return }
        if (update !is ChatUpdate.Event) return
        when (update.type) {
            "assigned" -> json.decodeFromString(OfficeAssignedEvent.serializer(), update.payload).let { e ->
                updateLine(e.conversationId) { it.copy(assignedTo = e.assignedTo, assignedAt = e.at) }
                e.note?.let { addNote(it) }
            }
            "lead" -> json.decodeFromString(OfficeLeadEvent.serializer(), update.payload).let { e ->
                updateLine(e.conversationId) { it.copy(lead = e.lead) }
                e.note?.let { addNote(it) }
            }
            "followup" -> json.decodeFromString(OfficeFollowUpEvent.serializer(), update.payload).let { e ->
                e.lead?.let { lead -> updateLine(e.conversationId) { it.copy(lead = lead) } }
                e.systemNote?.let { addNote(it) }
            }
            "change" -> applyChange(json.decodeFromString(OfficeChange.serializer(), update.payload))
            "counts" -> _counts.value = json.decodeFromString(OfficeCounts.serializer(), update.payload)
        }
    }

    suspend fun setPaused(paused: Boolean): ApiResult<OfficePaused> = officeApi.pause(paused).also { r ->
        if (r is ApiResult.Success) _home.update { it?.copy(me = it.me.copy(paused = r.value.paused)) }
    }

    suspend fun setQuiet(quiet: Boolean, until: String): ApiResult<OfficeQuiet> = officeApi.setQuiet(quiet, until).also { r ->
        if (r is ApiResult.Success) _home.update { it?.copy(me = it.me.copy(quiet = r.value.quiet, quietUntil = r.value.quietUntil)) }
    }

    suspend fun assign(id: String, userId: String): ApiResult<OfficeAssigned> = officeApi.assign(id, userId).also { r ->
        if (r is ApiResult.Success) updateLine(id) { it.copy(assignedTo = r.value.assignedTo) }
    }

    suspend fun updateLead(id: String, change: LeadChange): ApiResult<OfficeLeadResult> = officeApi.updateLead(id, change).also { r ->
        if (r is ApiResult.Success) updateLine(id) { it.copy(lead = r.value.lead) }
    }

    suspend fun setTag(id: String, tagId: String, enabled: Boolean): ApiResult<OfficeTagIds> = officeApi.updateTags(id, tagId, enabled).also { r ->
        if (r is ApiResult.Success) updateLine(id) { it.copy(tags = r.value.tags) }
    }

    /** Loads the notes of conversation [id] into [notes]. */
    suspend fun loadNotes(id: String): Boolean = when (val r = officeApi.getNotes(id)) {
        is ApiResult.Success -> { _notes.update { list -> list.filter { it.conversationId != id } + r.value.notes }; true }
        is ApiResult.Failure -> false
    }

    private fun addNote(note: OfficeNote) {
        _notes.update { list -> list.filter { it.id != note.id } + note }
    }

    /** The notes of conversation [id], as they load and arrive. */
    fun notes(id: String): Flow<List<OfficeNote>> = FilteredNotes(_notes, id)

    fun stop() {
        scope.cancel()
    }
}
