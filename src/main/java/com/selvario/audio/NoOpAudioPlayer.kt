package com.selvario.audio

/**
 * An audio backend that does nothing; it only keeps the listener it is given.
 */
object NoOpAudioPlayer : AudioPlayer {
    /**
     * Held for the life of the process, since this is an object.
     */
    private var listener: AudioPlayerListener? = null

    override fun setListener(listener: AudioPlayerListener?) {
        this.listener = listener
    }

    /**
     * Every playback call returns at once, so no position, state or callback ever follows.
     */
    override fun load(media: AudioMedia, positionMs: Long, playWhenReady: Boolean) {}

    override fun play() {}

    override fun pause() {}

    override fun seekTo(positionMs: Long) {}

    override fun setPlaybackSpeed(speed: Float) {}

    override fun setVolume(volume: Float) {}

    override fun setNowPlaying(media: AudioMedia, hasNext: Boolean, hasPrevious: Boolean) {}

    override fun stop() {}
}
