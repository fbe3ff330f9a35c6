/*
 * Receives the callbacks set through AudioPlayer.setListener: playback state, progress, completion
 * and errors.
 */
package com.selvario.audio

interface AudioPlayerListener {
    fun onPlaybackState(playing: Boolean, loading: Boolean)
    fun onProgress(positionMs: Long, durationMs: Long)
    fun onCompletion()
    fun onError(message: String)
}
