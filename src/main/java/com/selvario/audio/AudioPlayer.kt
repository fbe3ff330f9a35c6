package com.selvario.audio

interface AudioPlayer {
    fun setListener(listener: AudioPlayerListener?)
    fun load(media: AudioMedia, positionMs: Long, playWhenReady: Boolean)
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun setVolume(volume: Float)
    fun setPlaybackSpeed(speed: Float)
    /**
     * Shows the track as now playing, without loading it; the flags say whether a next and a
     * previous track exist.
     */
    fun setNowPlaying(media: AudioMedia, hasNext: Boolean, hasPrevious: Boolean)
    fun stop()
}
