package com.selvario.calls

/**
 * Sealed, so a when over CallEvent can be exhaustive without an else; new events must be declared
 * in this package and module.
 */
sealed interface CallEvent {
    /** The call is connected. */
    data object Connected : CallEvent
    /** The connection was lost; [failed] marks a failure. */
    data class Lost(val failed: Boolean = false) : CallEvent
    /** The network changed during the call. */
    data object NetworkChanged : CallEvent
    /** ICE candidates received for the call. */
    data class Candidates(val list: List<IceCandidate>) : CallEvent
    /**
     * Call statistics. Every field is optional and null when not known.
     */
    data class Stats(
        val rttMs: Int? = null,
        val lossPct: Double? = null,
        val relay: Boolean? = null,
    ) : CallEvent
}
