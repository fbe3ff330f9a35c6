/*
 * Stand-in for the device's audio playback engine (no sound can be played here). It "plays" a
 * loaded track by moving its position on a timer, at the speed set, and calls back the state,
 * the progress (every tick), the completion at the track's end, and an error for a track it
 * cannot load. Pause, seek, stop and volume act on that position and state. `setNowPlaying` only
 * keeps the now-playing metadata, as a media-keys panel would show it.
 */
package stubs

import com.selvario.audio.AudioMedia
import com.selvario.audio.AudioPlayer
import com.selvario.audio.AudioPlayerListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StubAudioPlayer(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val tickMs: Long = 1_000L,
) : AudioPlayer {
    private var listener: AudioPlayerListener? = null
    private var ticker: Job? = null

    var media: AudioMedia? = null; private set
    var nowPlaying: AudioMedia? = null; private set
    var positionMs = 0L; private set
    var playing = false; private set
    var volume = 1f; private set
    var speed = 1f; private set

    private val durationMs get() = media?.durationMs ?: 0L

    override fun setListener(listener: AudioPlayerListener?) {
        this.listener = listener
    }

    override fun load(media: AudioMedia, positionMs: Long, playWhenReady: Boolean) {
        halt()
        if (media.url.isBlank() || media.durationMs <= 0L) {
            this.media = null
            listener?.onError("This track cannot be played.")
            return
        }
        this.media = media
        this.positionMs = positionMs.coerceIn(0L, media.durationMs)
        if (playWhenReady) play()
    }

    override fun play() {
        if (media == null || playing) return
        playing = true
        listener?.onPlaybackState(true, false)
        ticker = scope.launch {
            while (playing) {
                delay(tickMs)
                positionMs = (positionMs + (tickMs * speed).toLong()).coerceAtMost(durationMs)
                listener?.onProgress(positionMs, durationMs)
                if (positionMs >= durationMs) {
                    playing = false
                    listener?.onCompletion()
                    break
                }
            }
        }
    }

    override fun pause() {
        if (!playing) return
        halt()
        listener?.onPlaybackState(false, false)
    }

    override fun seekTo(positionMs: Long) {
        this.positionMs = positionMs.coerceIn(0L, durationMs)
    }

    override fun setVolume(volume: Float) {
        this.volume = volume.coerceIn(0f, 1f)
    }

    override fun setPlaybackSpeed(speed: Float) {
        this.speed = speed
    }

    override fun setNowPlaying(media: AudioMedia, hasNext: Boolean, hasPrevious: Boolean) {
        nowPlaying = media
    }

    override fun stop() {
        halt()
        media = null
        positionMs = 0L
    }

    private fun halt() {
        playing = false
        ticker?.cancel()
        ticker = null
    }
}
