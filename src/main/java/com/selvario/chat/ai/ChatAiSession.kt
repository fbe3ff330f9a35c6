/*
 * Keeps an assistant conversation's info, message list and load flags as state flows, first filled
 * from an on-device cache for the current owner key and then merged with server pages. The list
 * runs newest first: a new question and a streaming answer placeholder go to its head, and older
 * pages are appended to its tail. Stream events grow, reset, replace or fail the placeholder. Only
 * finished messages are written back to the cache, after a 400 ms debounce that restarts with each
 * save request. fetchAiInfo and refreshLatest restore the cache before calling the server, so
 * cached content shows before fresh data merges over it.
 */
package com.selvario.chat.ai

import com.selvario.chat.FileStore
import api.ApiResult
import kotlin.random.Random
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
import kotlinx.serialization.json.Json

private const val AI_CACHE = "ai-cache.json"
/**
 * Upper bound on finished messages written to the cache; a longer in-memory list makes the saved
 * hasMore true.
 */
private const val MSG_CACHE = 60

/**
 * Assistant conversation: history, info and live answer streaming.
 * Streamed deltas accumulate locally; only finished messages are cached.
 */
class ChatAiSession(
    private val aiApi: AiRepository,
    private val cacheStore: FileStore,
    /** Owner key of the cache; null disables caching. */
    private val cacheKeyProvider: () -> String?,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    data class State(
        val loaded: Boolean = false,
        val loading: Boolean = false,
        val hasMore: Boolean = false,
        val loadingOlder: Boolean = false,
        val error: String? = null,
    )

    /**
     * ignoreUnknownKeys lets a cache with extra fields still decode; encodeDefaults writes
     * default-valued fields too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val _aiInfo = MutableStateFlow<AiInfo?>(null)
    val aiInfo: StateFlow<AiInfo?> = _aiInfo.asStateFlow()
    private val _messages = MutableStateFlow<List<AiItem>>(emptyList())
    val messages: StateFlow<List<AiItem>> = _messages.asStateFlow()
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Owner key of the last restore; restoreCache touches the disk only when the provider returns
     * a different key.
     */
    private var cacheKey: String? = null
    /**
     * Pending debounced write; each saveCache cancels it, so only the latest request writes.
     */
    private var saveJob: Job? = null

    /** Local key of a message: the client id for user messages, "a-" plus the id otherwise. */
    private fun AiMessage.messageKey(): String =
        if (role == "user") clientId ?: id else "a-$id"

    /**
     * On failure this returns whatever info is already held, which may be the cached value or
     * null.
     */
    suspend fun fetchAiInfo(): AiInfo? {
        restoreCache()
        when (val result = aiApi.getInfo()) {
            is ApiResult.Success -> { _aiInfo.value = result.value; saveCache() }
            is ApiResult.Failure -> Unit
        }
        return _aiInfo.value
    }

    fun refreshLatest() {
        scope.launch {
            restoreCache()
            // A call made while a refresh is in flight returns without a second request.
            if (_state.value.loading) return@launch
            _state.update { it.copy(loading = true, error = null) }
            when (val result = aiApi.getMessages()) {
                is ApiResult.Success -> {
                    val page = result.value
                    _messages.update { list ->
                        val local = list.filter { it.state != AiItemState.DONE }
                        val ids = local.map { it.key }.toSet()
                        val fromServer = page.messages
                            .map { AiItem(it.messageKey(), it) }
                            .filter { it.key !in ids }
                        local + fromServer
                    }
                    _state.update { it.copy(loaded = true, loading = false, hasMore = page.hasMore) }
                    saveCache()
                }
                is ApiResult.Failure -> _state.update {
                    // A failed refresh over shown content stays silent; the error surfaces only
                    // when the list is empty.
                    it.copy(
                        loaded = it.loaded || _messages.value.isNotEmpty(),
                        loading = false,
                        error = if (_messages.value.isEmpty()) result.message else null,
                    )
                }
            }
        }
    }

    fun loadOlderPage() {
        val state = _state.value
        // The cursor is the creation time of the last finished item, the oldest one given the list
        // order; with no dated finished item nothing loads, even before hasMore is checked.
        val date = _messages.value
            .lastOrNull { it.state == AiItemState.DONE }
            ?.message?.createdAt ?: return
        if (!state.hasMore || state.loadingOlder) return
        // Set before launching so a second call arriving before the request starts is rejected.
        _state.update { it.copy(loadingOlder = true) }
        scope.launch {
            when (val result = aiApi.getMessages(date)) {
                is ApiResult.Success -> {
                    val page = result.value
                    _messages.update { list ->
                        val known = list.map { it.key }.toSet()
                        // Items already held under the same key are dropped, so overlapping pages
                        // add no duplicates.
                        val fresh = page.messages.map { AiItem(it.messageKey(), it) }.filter { it.key !in known }
                        list + fresh
                    }
                    // No save here; older items reach the cache only through a later save, and
                    // only within the first MSG_CACHE finished items.
                    _state.update { it.copy(hasMore = page.hasMore, loadingOlder = false) }
                }
                is ApiResult.Failure -> _state.update { it.copy(loadingOlder = false) }
            }
        }
    }

    /** Wipes the on-device conversation; true when the server forgot it. */
    suspend fun clearHistory(): Boolean = when (aiApi.deleteMessages()) {
        is ApiResult.Success -> {
            // The local list is cleared only after the server succeeds; on failure it stays
            // untouched.
            _messages.value = emptyList()
            _state.update { it.copy(hasMore = false) }
            saveCache()
            true
        }
        is ApiResult.Failure -> false
    }

    /** Asks a question; the text is trimmed and capped at 2000 characters. */
    fun sendMessage(text: String) {
        // Example: "  hi  " becomes "hi"; a whitespace-only text sends nothing.
        val cleaned = text.trim().take(2000)
        if (cleaned.isEmpty()) return
        // The random id serves as both the local key and the clientId of the user message.
        addExchange(randomId(), cleaned)
    }

    /** Re-asks a failed question from its local message. */
    fun retryMessage(key: String) {
        // Only FAILED items qualify; reusing the key lets addExchange replace the failed entry
        // instead of duplicating it.
        val item = _messages.value.firstOrNull { it.key == key && it.state == AiItemState.FAILED }
            ?: return
        addExchange(item.key, item.message.text)
    }

    /** Sets feedback on a message and restores the previous value if the server rejects it. */
    fun setFeedback(id: String, feedback: String?) {
        // Captured before the optimistic change so a rejection can put it back; items are matched
        // by server id, not local key.
        val original = _messages.value.firstOrNull { it.message.id == id }?.message?.feedback
        _messages.update { list ->
            list.map {
                if (it.message.id == id) it.copy(message = it.message.copy(feedback = feedback)) else it
            }
        }
        scope.launch {
            when (aiApi.updateFeedback(id, feedback)) {
                is ApiResult.Success -> Unit
                is ApiResult.Failure -> _messages.update { list ->
                    list.map {
                        if (it.message.id == id) it.copy(message = it.message.copy(feedback = original)) else it
                    }
                }
            }
            // Saved after either outcome, so the cache holds whichever value stuck.
            saveCache()
        }
    }

    private fun updateMessage(key: String, transform: (AiItem) -> AiItem) {
        // Items with other keys are left as they are; if the key is gone the update changes
        // nothing.
        _messages.update { list -> list.map { if (it.key == key) transform(it) else it } }
    }

    /** Prepends a question plus a streaming answer and runs the streaming call. */
    private fun addExchange(key: String, question: String) {
        // The answer placeholder key derives from the question key, e.g. "abc" gives "s-abc".
        val streamKey = "s-$key"
        // Earlier entries with either key are removed, so a retry replaces its old pair; the
        // placeholder lands above the question.
        _messages.update { list ->
            listOf(
                AiItem(streamKey, AiMessage(role = "assistant"), state = AiItemState.STREAMING),
                AiItem(
                    key,
                    AiMessage(role = "user", clientId = key, text = question),
                    state = AiItemState.SENDING,
                ),
            ) + list.filter { it.key != key && it.key != streamKey }
        }
        scope.launch {
            // Set only by an Answer event; a stream that ends in Success without one is still
            // treated as failed.
            var answered = false
            val result = aiApi.streamAnswer(key, question) { event ->
                when (event) {
                    is AiStreamEvent.Question ->
                        updateMessage(key) { AiItem(key, event.message) }
                    is AiStreamEvent.Delta ->
                        updateMessage(streamKey) { it.copy(message = it.message.copy(text = it.message.text + event.text)) }
                    AiStreamEvent.Reset ->
                        updateMessage(streamKey) { it.copy(message = it.message.copy(text = "")) }
                    is AiStreamEvent.Answer -> {
                        answered = true
                        updateMessage(streamKey) {
                            // The placeholder becomes a finished message keyed "a-" plus its id,
                            // so later events aimed at streamKey no longer match it.
                            AiItem(event.message.messageKey(), event.message)
                        }
                    }
                    is AiStreamEvent.Failed ->
                        updateMessage(streamKey) {
                            it.copy(state = AiItemState.FAILED, error = event.message)
                        }
                }
            }
            // The placeholder is removed, including one already marked by a Failed event, and the
            // question turns FAILED with a retry text.
            if (result !is ApiResult.Success || !answered) {
                val failedMessage = when {
                    // The "network" code gets a fixed retry text; other failures use the server
                    // message or "Not sent"; success without an answer gets the not-arrived text.
                    result is ApiResult.Failure && result.code == "network" -> "No connection. Tap to try again."
                    result is ApiResult.Failure -> result.message ?: "Not sent"
                    else -> "The answer did not arrive. Tap to try again."
                }
                _messages.update { list ->
                    list
                        .filter { it.key != streamKey }
                        .map {
                            if (it.key == key) it.copy(state = AiItemState.FAILED, error = failedMessage)
                            else it
                        }
                }
            }
            // Runs after every outcome; only DONE items persist, so a failed question never
            // reaches the cache.
            saveCache()
        }
    }

    private suspend fun restoreCache() {
        // Without an owner key nothing is read and cacheKey stays as it was.
        val key = cacheKeyProvider() ?: return
        if (key == cacheKey) return
        cacheKey = key
        // Read or decode errors count as no cache; an undecodable file is neither used nor
        // deleted.
        val raw = runCatching { cacheStore.readText(AI_CACHE) }.getOrNull()
        val cached = raw?.let { runCatching { json.decodeFromString(AiCached.serializer(), it) }.getOrNull() }
        // Used only for the same owner, and only to fill empty fields, so data already held is not
        // overwritten.
        if (cached?.owner == key) {
            if (_aiInfo.value == null) _aiInfo.value = cached.info
            if (_messages.value.isEmpty()) {
                _messages.value = cached.messages.map { AiItem(it.messageKey(), it) }
                _state.update {
                    it.copy(
                        loaded = cached.messages.isNotEmpty() || it.loaded,
                        hasMore = cached.hasMore,
                    )
                }
            }
            return
        }
        // A cache from another owner is deleted, and the list is cleared so messages held under
        // the previous key are not shown.
        if (cached != null) runCatching { cacheStore.deleteFile(AI_CACHE) }
        _messages.value = emptyList()
    }

    private fun saveCache() {
        val key = cacheKeyProvider() ?: return
        saveJob?.cancel()
        saveJob = scope.launch {
            // Debounce: three saves within 400 ms produce a single write.
            delay(400)
            // The list is read when the write runs, not when the save was requested.
            val messages = _messages.value
                .filter { it.state == AiItemState.DONE }
                .take(MSG_CACHE)
                .map { it.message }
            runCatching {
                // hasMore is stored true when the server reported more or the in-memory list,
                // counting every item, exceeds MSG_CACHE.
                val raw = json.encodeToString(
                    AiCached.serializer(),
                    AiCached(
                        owner = key,
                        info = _aiInfo.value,
                        messages = messages,
                        hasMore = _state.value.hasMore || _messages.value.size > MSG_CACHE,
                    ),
                )
                // Write errors are swallowed by runCatching.
                cacheStore.writeText(AI_CACHE, raw)
            }
        }
    }

    companion object {
        /** Random 22-character alphanumeric client id. */
        fun randomId(): String = buildString(22) {
            // Each of the 22 characters is drawn independently from the 62-character alphabet,
            // giving 62^22 possible ids.
            repeat(22) {
                append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(62)])
            }
        }
    }
}
