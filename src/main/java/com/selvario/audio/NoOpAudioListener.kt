package com.selvario.audio

/**
 * An audio backend that does nothing; it only keeps the listener it is given.
 */
object NoOpAudioListener : AudioBackend {
    /**
     * Held for the life of the process, since this is an object.
     */
    private var listener: AudioBackendCallback? = null

    override fun setListener(listener: AudioBackendCallback?) {
        this.listener = listener
    }

    /**
     * Every playback call returns at once, so no position, state or callback ever follows.
     */
    override fun prepare(source: AudioSource, startMs: Long, playWhenReady: Boolean) {}

    override fun play() {}

    override fun pause() {}

    override fun seekTo(positionMs: Long) {}

    override fun setSpeed(speed: Float) {}

    override fun setVolume(volume: Float) {}

    override fun replace(source: AudioSource, keepPosition: Boolean, playWhenReady: Boolean) {}

    override fun release() {}
}
