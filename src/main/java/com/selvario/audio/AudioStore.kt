@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.selvario.audio

import api.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlin.time.Clock

/**
 * Cross-screen audio state: the audio config, the audio-home payload and cached book bodies.
 * Config and home are persisted through the optional hooks and seeded from them on start, so
 * the screens open instantly and a fetch only refreshes them. Favorite and position overlays
 * live in [marks]; [toggleFavorite] applies optimistically and rolls back on failure.
 *
 * With the default hooks everything stays in memory. Plain class, not a ViewModel.
 */
class AudioStore(
    private val remote: AudioRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    // Optional persistence + session hooks (host provides; default no-ops = in-memory only).
    private val readStored: (String) -> String? = { null },
    private val writeStored: suspend (key: String, value: String) -> Unit = { _, _ -> },
    private val sessionSuffix: () -> String? = { null },
) {
    // Optimistic favorite/position overlays — cleared once a fresh home arrives.
    data class Marks(
        val favs: Map<String, Boolean> = emptyMap(),
        val places: Map<String, Pair<Int, Boolean>> = emptyMap(),
    ) {
        /**
         * Overlay values win over the track's own; pos and done both come from the place pair.
         * With no overlay for this id the same instance is returned.
         */
        fun applyMarks(track: AudioTrack): AudioTrack {
            val f = favs[track.id]
            val p = places[track.id]
            if (f == null && p == null) return track
            return track.copy(
                fav = f ?: track.fav,
                pos = p?.first ?: track.pos,
                done = p?.second ?: track.done,
            )
        }
    }

    private val json =
        Json {
            // Lets stored snapshots and responses with extra fields still decode instead of
            // failing.
            ignoreUnknownKeys = true
            explicitNulls = false
            // A null or unknown value for a non-null field with a default falls back to that
            // default rather than failing the decode.
            coerceInputValues = true
        }

    // Seeded from the last persisted config.
    private val _config = MutableStateFlow(loadStored("audio_config_v1", AudioConfig.serializer()))
    val config: StateFlow<AudioConfig?> = _config.asStateFlow()


    // Seeded from the last good snapshot so the tab opens instantly; the fetch only polishes.
    private val _home = MutableStateFlow(HomeState(home = loadStored("audio_home_v1", AudioHome.serializer())))
    val home: StateFlow<HomeState> = _home.asStateFlow()


    private val _marks = MutableStateFlow(Marks())
    val marks: StateFlow<Marks> = _marks.asStateFlow()


    private val bookCache = HashMap<String, AudioBookView>()

    // Zero means never fetched, so the first throttle check always passes.
    private var lastConfigAt = 0L
    private var lastHomeAt = 0L
    private var configJob: Job? = null
    private var homeJob: Job? = null

    // ── Storage keys (suffixed by the session value so switching session swaps cached state) ──
    private fun storageKey(base: String): String = "$base:${sessionSuffix() ?: ""}"

    // A null itemId and an empty itemId share the same cache entry.
    private fun bookKey(bookId: String, itemId: String?): String = "$bookId:${itemId ?: ""}"

    private fun <T> loadStored(baseKey: String, ser: KSerializer<T>): T? {
        // Errors from the hook are swallowed. A missing, blank or undecodable value starts that
        // state empty.
        val raw = runCatching { readStored(storageKey(baseKey)) }.getOrNull() ?: return null
        if (raw.isBlank()) return null
        return runCatching { json.decodeFromString(ser, raw) }.getOrNull()
    }

    private fun <T> saveStored(baseKey: String, ser: KSerializer<T>, value: T) {
        // Writes are fire-and-forget and failures are dropped. The key is built inside the
        // coroutine, so it uses the suffix current when it runs.
        scope.launch {
            runCatching { writeStored(storageKey(baseKey), json.encodeToString(ser, value)) }
        }
    }

    fun refreshConfig(force: Boolean = false) {
        // A running fetch wins even over force.
        if (configJob?.isActive == true) return
        // Throttled for 60s only while a config is held; with none, every call fetches.
        if (!force && _config.value != null && clock() - lastConfigAt < 60_000) return
        configJob = scope.launch {
            when (val r = remote.getConfig()) {
                is ApiResult.Success -> {
                    // An empty success changes nothing and leaves the timestamp, so the next call
                    // retries.
                    val v = r.value ?: return@launch
                    lastConfigAt = clock()
                    _config.value = v
                    saveStored("audio_config_v1", AudioConfig.serializer(), v)
                }

                // A 403 or 404 is treated as the feature being off.
                is ApiResult.Failure -> {
                    // Other failure codes keep the current config. The off state is not
                    // timestamped, so the next refresh fetches again.
                    if ((r.status == 403) || (r.status == 404)) {
                        _config.value = AudioConfig(on = false)
                        saveStored("audio_config_v1", AudioConfig.serializer(), AudioConfig(on = false))
                    }
                }

                else -> {}
            }
        }
    }

    // Fetches the home payload; skipped while a fetch runs, or within 10s of the last success
    // unless forced.
    fun refreshHome(force: Boolean = false) {
        if (homeJob?.isActive == true) return
        if (!force && _home.value.home != null && clock() - lastHomeAt < 10_000) return
        homeJob = scope.launch {
            // Clears an earlier failure flag before the request.
            _home.update { it.copy(loading = true, failed = false) }
            when (val r = remote.getHome()) {
                is ApiResult.Success -> {
                    val h = r.value
                    if (h == null) {
                        _home.update { it.copy(loading = false, failed = it.home == null) }
                        return@launch
                    }
                    lastHomeAt = clock()
                    // Replacing the whole state also drops any earlier error message.
                    _home.value = HomeState(home = h)
                    // The fresh home supersedes the local favorite and position overlays.
                    _marks.value = Marks()
                    saveStored("audio_home_v1", AudioHome.serializer(), h)
                }

                is ApiResult.Failure -> {
                    // Keep any cached home; only flag a failure when there is none.
                    _home.update {
                        it.copy(
                            loading = false,
                            failed = it.home == null,
                            message = r.message,
                        )
                    }
                }
                else -> _home.update { it.copy(loading = false) }
            }
        }
    }

    // Book bodies, cached per book + itemId; returns the raw result.
    suspend fun fetchBook(bookId: String, itemId: String?): ApiResult<AudioBookView> {
        val r = remote.getBookView(bookId, itemId)
        // Only a non-null success is cached; a failure keeps any earlier entry for this key.
        if (r is ApiResult.Success) r.value?.let { cacheBook(bookId, itemId, it) }
        return r
    }

    fun getCachedBook(bookId: String, itemId: String?): AudioBookView? = bookCache[bookKey(bookId, itemId)]

    fun cacheBook(bookId: String, itemId: String?, view: AudioBookView) {
        bookCache[bookKey(bookId, itemId)] = view
    }

    suspend fun fetchPage(kind: String, sort: String = "new", query: String = "", page: Int = 1): AudioPage? {
        val r = remote.getPage(kind, sort, query, page)
        // Failures and empty successes both come back as null.
        return (r as? ApiResult.Success)?.value
    }

    suspend fun findAudio(query: String): AudioFound? {
        val r = remote.getFound(query)
        return (r as? ApiResult.Success)?.value
    }

    suspend fun fetchPageAt(id: String, page: Int): AudioPage? {
        val r = remote.getPageByIndex(id, page)
        return (r as? ApiResult.Success)?.value
    }

    suspend fun fetchItem(id: String): ApiResult<AudioItemView> = remote.getItemView(id)

    // Optimistic: flip immediately (overlay + caller callback), send in the background, roll
    // back both on failure. Returns the new value.
    fun toggleFavorite(track: AudioTrack, onChange: (Boolean) -> Unit): Boolean {
        // Reads the overlay first, so quick repeated taps flip the last optimistic value.
        val current = _marks.value.favs[track.id] ?: track.fav
        val new = !current
        _marks.update { it.copy(favs = it.favs + (track.id to new)) }
        onChange(new)
        scope.launch {
            val r = remote.setFavorite(track.id, new)
            // Any non-success result, not just a failure, restores the previous value. onChange
            // then runs on the scope's dispatcher.
            if (r !is ApiResult.Success) {
                _marks.update { it.copy(favs = it.favs + (track.id to current)) }
                onChange(current)
            }
        }
        return new
    }

    // Optimistically record the position and reset the home cooldown so the next refresh
    // isn't throttled.
    fun savePlace(bookId: String, pos: Int, done: Boolean) {
        _marks.update { it.copy(places = it.places + (bookId to (pos to done))) }
        lastHomeAt = 0
    }

    // Resets memory only. Persisted snapshots are untouched, and running jobs are not cancelled.
    fun clear() {
        _config.value = null
        _home.value = HomeState()
        _marks.value = Marks()
        bookCache.clear()
        lastConfigAt = 0
        lastHomeAt = 0
    }

    // Failed is set only when there is no home to show.
    data class HomeState(
        val home: AudioHome? = null,
        val loading: Boolean = false,
        val failed: Boolean = false,
        val message: String? = null,
    )

    companion object
}
