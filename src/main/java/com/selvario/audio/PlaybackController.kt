@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.selvario.audio

import api.ApiResult
import keys.KeyBundleDecoder
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * The audio playback queue: resolves each track through the repository, plays it
 * through the player, and records listening progress into a history batch that is
 * flushed to the server best-effort.
 *
 * The queue/transport state ([AudioPlayerState]) and the position ([AudioPosition])
 * are separate streams; the queue and position are also persisted as [AudioResume].
 *
 * @param repository Resolves a track for playback and saves progress batches.
 * @param player The playback engine.
 * @param scope Runs track resolution, the sleep timer and persistence writes.
 * @param clock Current time in milliseconds.
 * @param savedStateProvider Reads the last persisted [AudioResume] JSON (blank = none).
 * @param stateSaver Persists the resume JSON (an empty string clears it).
 * @param userIdProvider Current user id: a saved queue is only restored for the same
 *   user, and encrypted grants need it to build their key.
 * @param progressReporter Receives (track id, position in seconds, completed).
 * @param delayer Suspends for the given milliseconds.
 */
class PlaybackController(
    private val repository: AudioRepository,
    private val player: AudioPlayer,
    private val scope: CoroutineScope = CoroutineScope(
        Job() + Dispatchers.Main.immediate
    ),
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val savedStateProvider: () -> String? = { null },
    private val stateSaver: suspend (String) -> Unit = {},
    private val userIdProvider: () -> String? = { null },
    private val progressReporter: (String, Int, Boolean) -> Unit = { _, _, _ -> },
    private val delayer: suspend (Long) -> Unit = { delay(it) },
) : AudioPlayerListener {
    // Unknown keys in saved JSON are ignored, and default values are not written.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        isLenient = true
    }

    private val stateHolder = MutableStateFlow(AudioPlayerState())
    val state: StateFlow<AudioPlayerState> = stateHolder.asStateFlow()

    private val positionHolder = MutableStateFlow(AudioPosition())
    val position: StateFlow<AudioPosition> = positionHolder.asStateFlow()

    // Listening tracking state.
    private var currentTrackId: String? = null // track loaded in the player
    private var generation = 0 // discards stale async resolutions
    private var loadJob: Job? = null
    private var sleepJob: Job? = null
    private var listenedMs = 0L
    private var sessionMs = 0L
    private var lastTickMs = 0L
    private var countedPlayed = false // this session already crossed a "started" grace line
    private var accumulatedMs = 0L // listening since the last report

    private val history = ArrayDeque<AudioProgressItem>() // unsent batch

    private fun addHistoryItem(item: AudioProgressItem) {
        history.addLast(item)

        // At most 20 unsent items are kept. The oldest is dropped first.
        while (history.size > 20) history.removeFirst()

        // Best-effort flush, client queue trimmed only on acknowledgement.
        scope.launch {
            // Snapshot taken inside the launch, so it holds every item queued by then, not just
            // this one.
            val batch = history.toList()

            if (batch.isEmpty()) return@launch

            if (repository.saveProgress(batch) is ApiResult.Success) {
                // Drops only as many items from the front as were sent, so items added during the
                // request stay. minOf keeps removeFirst from running past the deque's current
                // size.
                repeat(minOf(batch.size, history.size)) { history.removeFirst() }
            }
        }
    }

    init {
        // The player reports back through the listener callbacks below.
        player.setListener(this)

        // Pause when AudioFocus asks for it.
        AudioFocus.setCallback { if (stateHolder.value.playing) pause() }
    }

    /**
     * Sets the transport skip intervals (seconds, clamped to 5–60).
     */
    fun setSeekIntervals(skipBack: Int, skipForward: Int) = stateHolder.update {
        it.copy(
            skipBack = skipBack.coerceIn(5, 60),
            skipForward = skipForward.coerceIn(5, 60),
        )
    }

    /** Starts a queue, optionally at a specific track / resume position (ms). */
    fun playTracks(
        tracks: List<AudioTrack>,
        index: Int = 0,
        itemId: String? = null,
        start: Long? = null
    ) {
        // Skip book entries and tracks without an id.
        val playable = tracks.filter { !it.isBook && it.id.isNotBlank() }

        if (playable.isEmpty()) return

        // The index refers to the filtered list, so book entries or blank ids before it shift the
        // target. An out-of-range index is clamped, e.g. 9 with 4 playable tracks gives 3.
        val target = index.coerceIn(0, playable.lastIndex)
        val current = stateHolder.value

        // Same track already loaded: keep the loaded row and just resume.
        if (current.currentTrack?.id == playable[target].id && currentTrackId == playable[target].id &&
            start == null && current.denied == null
        ) {
            stateHolder.update {
                it.copy(
                    queue = replaceTrack(playable, it.currentTrack),
                    index = target,
                    itemId = itemId ?: it.itemId,
                )
            }
            play(); return
        }

        // Runs while the old track is still current in state, so its listening is recorded before
        // the queue is replaced.
        recordProgress(paused = true)

        stateHolder.update {
            it.copy(
                queue = playable,
                index = target,
                error = null,
                denied = null,
                itemId = itemId,
            )
        }

        startTrack(target, playWhenReady = true, start = start)
    }

    /** Removes a queued track other than the current one. */
    fun removeFromQueue(index: Int) {
        val current = stateHolder.value

        // The current track is never removed here.
        if (index == current.index || index !in current.queue.indices) return

        val nextQueue = current.queue.toMutableList().apply { removeAt(index) }
        // Removing a track before the current one shifts it down. For example, with current 3,
        // removing 1 gives current 2.
        val nextIndex = if (index < current.index) current.index - 1 else current.index

        stateHolder.update { it.copy(queue = nextQueue, index = nextIndex) }
        reportCurrentTrack(); saveResumeState()
    }

    /** Jumps to another queued track; for the current track, resumes it if paused. */
    fun skipToTrack(index: Int) {
        val current = stateHolder.value

        if (index !in current.queue.indices) return

        if (index == current.index) {
            if (!current.playing) play();
            return
        }

        // Same order as playTracks: flush the outgoing track before the index moves.
        recordProgress(paused = true)
        stateHolder.update { it.copy(index = index, error = null, denied = null) }
        startTrack(index, playWhenReady = true, start = null)
    }

    /** Toggles between play and pause. */
    fun togglePlayPause() = if (stateHolder.value.playing) pause() else play()

    /** Plays or resumes current track in queue. */
    fun play() {
        val current = stateHolder.value
        val track = current.currentTrack ?: return

        // Track not loaded in the player yet: resolve it, resuming at the known position.
        if (currentTrackId != track.id) {
            // A position of 0 passes null, so startTrack falls back to the track's own saved pos.
            val resumeAt = positionHolder.value.positionMs
            startTrack(
                current.index,
                playWhenReady = true,
                start = if (resumeAt > 0L) resumeAt else null
            )
            return
        }

        stateHolder.update { it.copy(playing = true, error = null) }
        AudioFocus.signal()
        // Restarts the tick clock so time before resuming is not credited.
        lastTickMs = clock()

        player.play()
    }

    /** Pauses current track and flush the listening session (pause counts). */
    fun pause() {
        if (!stateHolder.value.hasCurrentTrack) return // no track = no-op

        stateHolder.update { it.copy(playing = false) }
        player.pause()
        updateListenTime()
        // Flush the listening session.
        recordProgress(paused = true)
    }

    /** Skips playback to next queue track. */
    fun skipNext() {
        val current = stateHolder.value

        if (!current.hasNext) return

        // At the last index this wraps to 0. hasNext alone decides whether moving on is allowed.
        val next = if (current.index < current.queue.lastIndex) current.index + 1 else 0

        skipToTrack(next)
    }

    /** Moves playback to previous queue track. */
    fun skipPrevious() {
        val current = stateHolder.value

        // Restart current track when played past 3s, otherwise step back if possible
        if (positionHolder.value.positionMs > 3000L || !current.hasPrevious) {
            seekTo(0L)
        } else {
            skipToTrack(current.index - 1)
        }
    }

    /** Rewind by skip interval */
    fun rewind() = seekTo(positionHolder.value.positionMs - stateHolder.value.skipBack * 1000L)

    /** Forward by skip interval */
    fun fastForward() = seekTo(positionHolder.value.positionMs + stateHolder.value.skipForward * 1000L)

    /** Seeks to absolute position, clamped to duration when the player knows its length. */
    fun seekTo(positionMs: Long) {
        val current = stateHolder.value

        if (!current.hasCurrentTrack) return

        val position = positionHolder.value
        val clamped = when {
            // For example, with a 60000 ms duration a seek to 75000 becomes 60000, and rewinding
            // 10s from 4000 gives 0.
            position.durationMs > 0L -> positionMs.coerceIn(0L, position.durationMs)
            else                     -> positionMs.coerceAtLeast(0L) // duration unknown yet
        }

        positionHolder.value = AudioPosition(
            positionMs = clamped,
            durationMs = position.durationMs,
        )

        // Guard: a cold start sets the resume position before the first load.
        if (currentTrackId == current.currentTrack?.id) player.seekTo(clamped)
    }

    /**
     * Sets playback speed (clamped to 0.5–3.0×), applies it to the player and
     * saves the resume state.
     */
    fun setSpeed(speed: Float) {
        val clampedSpeed = speed.coerceIn(0.5f, 3f)

        stateHolder.update { it.copy(speed = clampedSpeed) }
        player.setPlaybackSpeed(clampedSpeed)
        saveResumeState()
    }

    /** Sets repeat mode to off, queue, or current-track repeat. */
    fun setRepeatMode(mode: RepeatMode) {
        stateHolder.update { it.copy(repeat = mode) }
        reportCurrentTrack()
    }

    /** Cycles repeat mode: off -> queue -> one. */
    fun cycleRepeatMode() = setRepeatMode(
        when (stateHolder.value.repeat) {
            RepeatMode.OFF -> RepeatMode.ALL
            RepeatMode.ALL -> RepeatMode.ONE
            RepeatMode.ONE -> RepeatMode.OFF
        }
    )

    /**
     * Arms (or cancels, minutes <= 0) a sleep timer: the player is ramped down in
     * 12 steps over the last 6s, then playback pauses.
     */
    fun setSleepTimer(minutes: Int) {
        // Cancels any running timer and undoes a ramp left mid-way.
        sleepJob?.cancel(); player.setVolume(1f)

        if (minutes <= 0) {
            stateHolder.update { it.copy(sleep = null) }; return
        }

        // For example, 15 minutes ends 900000 ms from now.
        val endAt = clock() + minutes * 60_000L
        stateHolder.update { it.copy(sleep = AudioSleep(endAtMs = endAt)) }
        sleepJob = scope.launch {
            // The ramp starts 6s before endAt: 12 steps of 500 ms. Each step lowers the value by
            // 1/12, down to 0 on the last step.
            delayer((endAt - clock() - 6_000L).coerceAtLeast(0L))
            // 12 steps, 500ms apart.
            repeat(12) { step ->
                player.setVolume(1f - (step + 1).toFloat() / 12f)
                delayer(500L)
            }

            // Restored after pausing so the next play starts at the normal value.
            pause(); player.setVolume(1f)

            stateHolder.update { it.copy(sleep = null) }
        }
    }

    /** Pause at end of current track. */
    fun sleepAfterCurrentTrack() {
        sleepJob?.cancel(); player.setVolume(1f)
        stateHolder.update { it.copy(sleep = AudioSleep(endOfTrack = true)) }
    }

    /** Dismisses the denied-playback state. */
    fun clearDenied() = stateHolder.update { it.copy(denied = null) }

    /** Tears down queue and timers after recording the final listening snapshot. */
    fun reset() {
        updateListenTime(); recordProgress(paused = true)

        // Invalidates any in-flight load before its job is cancelled.
        generation++
        loadJob?.cancel(); sleepJob?.cancel()
        player.stop(); player.setVolume(1f)
        currentTrackId = null

        val previous = stateHolder.value
        // Queue, position and sleep are cleared. Speed and skip intervals survive the reset.
        stateHolder.value = AudioPlayerState(
            speed = previous.speed,
            skipBack = previous.skipBack,
            skipForward = previous.skipForward,
        )
        positionHolder.value = AudioPosition()

        // Best-effort clear of the saved resume state.
        scope.launch { runCatching { stateSaver("") } }
    }

    /**
     * Reloads the persisted queue and position, paused, unless a track is
     * already active.
     */
    fun restoreState() {
        if (stateHolder.value.hasCurrentTrack) return // live session wins over stale storage

        val saved = runCatching { savedStateProvider() }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: return
        // Malformed or incompatible saved JSON restores nothing.
        val resume = runCatching { json.decodeFromString(AudioResume.serializer(), saved) }.getOrNull() ?: return

        // Only restore a queue saved for the same user.
        if (resume.queue.isEmpty() || resume.user != userIdProvider()) return

        // A stale index from storage is clamped into the saved queue.
        val safeIndex = resume.index.coerceIn(0, resume.queue.lastIndex)

        stateHolder.update {
            it.copy(
                queue = resume.queue,
                index = safeIndex,
                playing = false,
                speed = resume.speed.coerceIn(0.5f, 3f),
                itemId = resume.itemId,
            )
        }

        // currentTrackId stays null, so the next play() resolves the track through startTrack at
        // this position.
        positionHolder.value = AudioPosition(
            positionMs = resume.posMs.coerceAtLeast(0L),
            durationMs = resume.queue[safeIndex].duration * 1000L,
        )
    }

    /** Called when the current file finishes. */
    override fun onCompletion() {
        val current = stateHolder.value
        val track = current.currentTrack ?: return

        updateListenTime()

        // Record this file as completed.
        recordProgress(paused = true, completed = true)

        // Reset before branching, so a repeat or a later play starts from 0.
        positionHolder.value = AudioPosition(
            positionMs = 0L,
            durationMs = positionHolder.value.durationMs,
        )

        when {
            // Sleep at end of track: stop here.
            current.sleep?.endOfTrack == true -> {
                stateHolder.update { it.copy(sleep = null, playing = false) }
                player.pause(); player.seekTo(0)
            }

            current.repeat == RepeatMode.ONE -> {
                // A repeat-one loop is a new session, so it can count a start again after 5s.
                sessionMs = 0L; countedPlayed = false // restart clock for the loop
                player.seekTo(0); player.play()
            }

            current.hasNext -> skipNext()

            else -> {
                stateHolder.update { it.copy(playing = false) }
                player.pause(); player.seekTo(0)
                saveResumeState()
            }
        }

        // Reported for every completion, whichever branch ran above.
        progressReporter(track.id, 0, true)
    }

    /** Updates queue immediately after optimistic favorite. */
    fun setTrackFav(id: String, fav: Boolean) = stateHolder.update { state ->
        if (state.queue.none { it.id == id }) state else state.copy(
            queue = state.queue.map { if (it.id == id) it.copy(fav = fav) else it },
        )
    }

    /**
     * Playing/buffering state from the engine, applied when it belongs to the
     * current queue track.
     */
    override fun onPlaybackState(playing: Boolean, buffering: Boolean) {
        // Credits time up to now before lastTickMs restarts for a new playing period.
        updateListenTime(); if (playing) lastTickMs = clock()

        val previous = stateHolder.value

        // Buffering changes, loading states and events for a track that is no longer loaded never
        // flip isPlaying.
        if (!buffering && previous.playing != playing &&
            currentTrackId == previous.currentTrack?.id && !previous.loading
        ) {
            stateHolder.update { it.copy(playing = playing) }
            if (playing) AudioFocus.signal() else recordProgress(paused = true)
        }

        if (previous.loading != buffering &&
            currentTrackId == previous.currentTrack?.id
        )
            // Loading shows only while playback is wanted.
            stateHolder.update { it.copy(loading = buffering && it.playing) }
    }

    /** Player position ticks. */
    override fun onProgress(positionMs: Long, durationMs: Long) {
        // Straggler tick from a replaced source must not overwrite fresh position.
        if (currentTrackId != stateHolder.value.currentTrack?.id) return

        // Some lanes do not know duration yet: keep the current known value.
        positionHolder.value = AudioPosition(
            positionMs = positionMs.coerceAtLeast(0L),
            durationMs = when {
                // A zero or negative duration keeps the last known value.
                durationMs > 0L -> durationMs
                else -> positionHolder.value.durationMs
            },
        )

        updateListenTime()

        // Report progress every 30s of listening.
        if (accumulatedMs >= 30_000L) recordProgress(paused = false)
    }

    override fun onError(message: String) {
        updateListenTime()
        recordProgress(paused = true)

        // Ticks and recordProgress ignore the track until a new load sets this again.
        currentTrackId = null // nothing loaded: the next play resolves fresh

        stateHolder.update {
            it.copy(playing = false, loading = false, error = message.ifBlank { "Could not play this. Please try again." })
        }
    }

    private fun replaceTrack(tracks: List<AudioTrack>, replacement: AudioTrack?): List<AudioTrack> {
        if (replacement == null) return tracks

        return tracks.map { track -> if (track.id == replacement.id) replacement else track }
    }

    // Builds the player media item; HLS when the grant says so or the URL ends in .m3u8.
    private fun buildMediaItem(
        track: AudioTrack, url: String, urlKind: String?, key: AudioKey?
    ): AudioMedia {
        // The query string is ignored, so "a/b.m3u8?t=1" counts as HLS.
        val hls = urlKind == "hls" || url.substringBefore('?').endsWith(".m3u8")
        val state = stateHolder.value

        return AudioMedia(
            id = track.id,
            url = url,
            isHls = hls,
            title = track.title,
            author = track.author,
            album = track.bookTitle.orEmpty(),
            cover = track.cover,
            durationMs = track.duration * 1000L,
            skipBackSec = state.skipBack,
            skipForwardSec = state.skipForward,
            key = key,
        )
    }

    // Grant resolution is async; a newer selection bumps the generation and the
    // stale result is dropped.
    private fun startTrack(index: Int, playWhenReady: Boolean, start: Long?) {
        val track = stateHolder.value.queue.getOrNull(index) ?: return
        // Each load takes a fresh ticket. A later startTrack or reset bumps generation, so this
        // launch's result is recognised as stale.
        val ticket = ++generation

        loadJob?.cancel(); player.pause()
        // Ticks arriving before the new grant loads are ignored as stragglers.
        currentTrackId = null // until the new grant loads: ticks are stragglers
        // Listening counters restart for every track load.
        listenedMs = 0L; sessionMs = 0L; countedPlayed = false; accumulatedMs = 0L

        // The position shows at once: the explicit start, otherwise the track's saved seconds
        // converted to ms.
        positionHolder.value = AudioPosition(
            positionMs = start ?: (track.pos * 1000L),
            durationMs = track.duration * 1000L,
        )

        stateHolder.update { it.copy(playing = playWhenReady, loading = true, error = null, denied = null) }
        if (playWhenReady) AudioFocus.signal()

        loadJob = scope.launch {
            val itemId = stateHolder.value.itemId
            val result = repository.getPlay(track.id, itemId)

            // Checked after the suspend point because the queue or selection may have changed
            // while the grant was in flight.
            if (ticket != generation) return@launch // the user moved on

            val grant = if (result is ApiResult.Success) result.value else null
            if (grant == null) {
                stateHolder.update {
                    it.copy(
                        playing = false,
                        loading = false,
                        error = (if (result is ApiResult.Failure) result.message else null)
                            ?: "Could not play this. Please try again.",
                    )
                }
                return@launch
            }

            val url = grant.url
            // A denied grant is kept for display with its key bundle removed, so state never holds
            // it.
            if (!grant.allowed || url.isNullOrBlank()) {
                val resolved = grant.track ?: track
                stateHolder.update {
                    it.copy(
                        playing = false,
                        loading = false,
                        denied = grant.copy(track = resolved, keyBundle = null)
                    )
                }
                return@launch
            }

            // An encrypted grant needs a key; refuse to play without one.
            if (grant.encrypted && buildAudioKey(grant) == null) {
                // The key is rebuilt when loading below. A null key here stops the load before
                // anything is played.
                stateHolder.update {
                    it.copy(
                        playing = false,
                        loading = false,
                        error = "Could not play this. Please log in again."
                    )
                }
                return@launch
            }

            // Prefer the grant's track; fall back to the queued track's cover and
            // book title when they are missing.
            val resolved = grant.track ?: track

            val patched = resolved.copy(
                cover = resolved.cover.ifBlank { track.cover },
                bookTitle = resolved.bookTitle ?: track.bookTitle,
            )

            // grant.pos is in seconds.
            val resumeAt = start ?: (grant.pos * 1000L) // explicit caller seek wins
            // The grant's speed applies only when the local speed is still 1.0 and the grant
            // carries a different speed within 0.5–3.0. For example, local 1.0 with grant 1.5
            // gives 1.5, while local 1.25 with grant 1.5 keeps 1.25.
            val inheritedSpeed = stateHolder.value.speed.takeIf {
                it != 1f || grant.speed !in 0.5..3.0 || grant.speed == 1.0
            } ?: grant.speed.toFloat()

            stateHolder.update {
                it.copy(
                    queue = it.queue.mapIndexed { position, current ->
                        if (position == index) patched else current
                    },
                    loading = false,
                    speed = inheritedSpeed,
                    itemId = grant.itemId ?: it.itemId,
                )
            }

            // A negative track duration is stored as 0.
            positionHolder.value = AudioPosition(resumeAt, (patched.duration * 1000L).coerceAtLeast(0L))
            // Set before player.load, so the first ticks from the new source are accepted.
            currentTrackId = patched.id; lastTickMs = clock()

            player.setPlaybackSpeed(inheritedSpeed)

            player.load(
                buildMediaItem(
                    patched,
                    url,
                    grant.urlKind,
                    if (grant.encrypted) buildAudioKey(grant) else null
                ),
                resumeAt, stateHolder.value.playing,
            )

            // Runs only after a successful load, so the player metadata and saved state describe
            // the loaded track.
            reportCurrentTrack(); saveResumeState()
        }
    }

    // Key for an encrypted grant, built from its key bundle and the current user id.
    private fun buildAudioKey(grant: AudioPlay): AudioKey? {
        // A blank bundle or missing user yields no key.
        val keyBundle = grant.keyBundle?.takeIf { it.isNotBlank() } ?: return null
        val userId = userIdProvider()?.takeIf { it.isNotBlank() } ?: return null

        return KeyBundleDecoder.decode(keyBundle, userId)?.let { AudioKey(it) }
    }

    /** Real elapsed playing time accrues on ticks, clamped to 3s so a stall never
     *  credits phantom listening. */
    private fun updateListenTime() {
        val now = clock()
        val current = stateHolder.value

        if (current.playing && !current.loading && currentTrackId == current.currentTrack?.id &&
            lastTickMs > 0L
        ) {
            // Gaps between updates credit at most 3s. A 10s stall between ticks adds only 3000 ms.
            val elapsed = (now - lastTickMs).coerceIn(0L, 3_000L)

            listenedMs += elapsed
            sessionMs += elapsed
            accumulatedMs += elapsed
        }

        // Moved even when nothing was credited, so paused or loading time is never counted on the
        // next tick.
        lastTickMs = now
    }

    private fun reportCurrentTrack() {
        val state = stateHolder.value
        val track = state.currentTrack ?: return

        // Metadata is pushed only for the track actually loaded in the player.
        if (currentTrackId != track.id) return // only for the loaded track

        player.setNowPlaying(
            AudioMedia(
                id = track.id,
                url = "",
                isHls = false,
                title = track.title,
                author = track.author,
                album = track.bookTitle.orEmpty(),
                cover = track.cover,
                durationMs = track.duration * 1000L,
                skipBackSec = state.skipBack,
                skipForwardSec = state.skipForward,
            ),
            state.hasNext,
            state.hasPrevious
        )
    }

    // Persists the queue (first 200 tracks, descriptions, transcripts and cues
    // cleared, peaks kept only for the current track) and the position.
    private fun saveResumeState() {
        val current = stateHolder.value

        // With no current track there is nothing to resume, so saved state is left as is.
        if (!current.hasCurrentTrack) return

        // At most 200 tracks are stored.
        val queue = current.queue.take(200).map { track ->
            track.copy(
                description = "",
                peaks = if (track.id == current.currentTrack?.id) track.peaks else emptyList(),
                transcript = "",
                cues = emptyList(),
            )
        }

        // The index is clamped to the stored queue, so a current index past 199 is saved as 199.
        val resume = AudioResume(
            queue = queue,
            index = current.index.coerceIn(0, queue.lastIndex),
            posMs = positionHolder.value.positionMs,
            speed = current.speed,
            itemId = current.itemId,
            user = userIdProvider(),
        )

        scope.launch {
            runCatching {
                stateSaver(json.encodeToString(AudioResume.serializer(), resume))
            }
        }
    }

    // Records listening progress for the current track, updates the queue and
    // flushes the history batch.
    private fun recordProgress(paused: Boolean, completed: Boolean = false) {
        val current = stateHolder.value

        val track = current.currentTrack ?: return

        // Ignore a track that is no longer loaded, unless it just completed.
        if (currentTrackId != track.id && !completed) return

        val listened = (listenedMs / 1000).toInt()
        // A session counts as started after 5s of credited listening. Until then, a non-completed
        // flush is skipped unless this session already counted a start.
        val sessionQualifies = sessionMs >= 5_000L

        // Unless completed, nothing to report without listening since the last
        // report, or for a non-pause flush under the 30s cadence.
        if (!completed && (listened <= 0 || (!paused && accumulatedMs < 30_000L))) return

        // Skip until 5s of this session were heard, unless a start was already counted.
        if (!completed && !sessionQualifies && !countedPlayed) return

        val positionMs = positionHolder.value.positionMs
        val durationMs = positionHolder.value.durationMs

        val item = AudioProgressItem(
            trackId = track.id,
            pos = (positionMs / 1000).toInt(),
            dur = (durationMs / 1000).toInt(),
            secs = listened.coerceAtLeast(0),
            done = completed,
            started = (sessionQualifies || completed) && !countedPlayed,
            speed = current.speed.toDouble(),
            itemId = current.itemId,
        )

        // Only whole seconds are reported. For example, 7400 ms sends 7 and keeps 400 ms for the
        // next item.
        listenedMs -= listened * 1000L // carry the sub-second remainder into the next batch

        accumulatedMs = 0L

        // Makes started true at most once per session, until startTrack or a repeat-one loop
        // resets countedPlayed.
        if (item.started) countedPlayed = true // this session's grace line is behind us
        // Completions are reported from onCompletion instead.
        if (!completed) progressReporter(track.id, item.pos, false)

        // Store the position and done flag for this track in the queue.
        stateHolder.update {
            // Completion resets pos to 0 and marks done. A newly counted start clears done.
            // Otherwise done is unchanged.
            it.copy(
                queue = it.queue.map { queued ->
                    if (queued.id != track.id) queued else queued.copy(
                        pos = if (completed) 0 else item.pos,
                        done = if (completed) true else if (item.started) false else queued.done,
                    )
                },
            )
        }

        addHistoryItem(item); saveResumeState()
    }

    companion object {
        // Preset playback speeds.
        val speeds = listOf(0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)
    }
}
