/*
 * Commands naming one call by id; CallManager.onCommand applies them, ignoring End, Mute and Hold
 * unless the id matches the current step's call.
 */
package com.selvario.calls

/**
 * In-call commands ([CallService.stateFlow]).
 */
public sealed interface CallCommand {
    public data class Answer(public val callId: String) : CallCommand

    public data class Decline(public val callId: String) : CallCommand

    public data class End(public val callId: String) : CallCommand

    /**
     * Besides muting the microphone, the flag is sent to the other side as a mute signal.
     */
    public data class Mute(public val callId: String, public val muted: Boolean) : CallCommand

    public data class Hold(public val callId: String, public val held: Boolean) : CallCommand
}
