package com.selvario.audio

/**
 * Holds the factory that creates the [AudioPlayer]. If no factory is registered, or the
 * registered one fails, [getPlayer] falls back to [NoOpAudioPlayer].
 *
 * The factory is consulted on each [getPlayer] call.
 */
object AudioPlayerProvider {
    private var providerFactory: () -> AudioPlayer = ::defaultPlayer

    /** Register the engine factory. */
    fun setProvider(provider: () -> AudioPlayer) {
        // Only later getPlayer calls use the new factory; players already returned are unaffected.
        providerFactory = provider
    }

    /**
     * The current player. Never throws: any failure creating the player degrades to
     * [NoOpAudioPlayer].
     */
    fun getPlayer(): AudioPlayer =
        try {
            providerFactory()
        } catch (t: Throwable) {
            // Catching Throwable also covers Errors, so any failing factory silently yields no-op
            // playback.
            NoOpAudioPlayer
        }

    /** Fallback used until a factory is registered. */
    private fun defaultPlayer(): AudioPlayer = NoOpAudioPlayer
}
