/*
 * Immutable player snapshot whose derived properties read queue and index, so an index of -1 means
 * no current track, no next and no previous.
 */
package com.selvario.audio

/** The player's state, in one immutable value. */
data class AudioPlayerState(
    val queue: List<AudioTrack> = emptyList(),
    val index: Int = -1,
    val playing: Boolean = false,
    val loading: Boolean = false,
    val speed: Float = 1.0f,
    val repeat: RepeatMode = RepeatMode.OFF,
    val sleep: AudioSleep? = null,
    val error: String? = null,
    val denied: AudioPlay? = null,
    val itemId: String? = null,
    val skipBack: Int = 10,
    val skipForward: Int = 30,
) {
    val currentTrack: AudioTrack? get() = queue.getOrNull(index)
    /**
     * Under ALL, the last of two or more tracks still has a next, e.g. index 2 of 3; a single
     * track never wraps.
     */
    val hasNext: Boolean
        get() = index >= 0 && (index < queue.lastIndex || (repeat == RepeatMode.ALL && queue.size > 1))
    val hasPrevious: Boolean get() = index > 0
    val hasCurrentTrack: Boolean get() = currentTrack != null
}
