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
     * Unlike load, prepare takes no start position, only a resetPosition flag.
     */
    fun prepare(media: AudioMedia, playWhenReady: Boolean, resetPosition: Boolean)
    fun stop()
}
