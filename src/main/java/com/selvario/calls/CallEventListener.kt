package com.selvario.calls

/** Engine callbacks for ICE candidates, call end and connection. */
public interface CallEventListener {
    public fun onIceCandidate(candidate: IceCandidate)

    /**
     * state is a free-form String; no fixed set of values is defined here.
     */
    public fun onConnectionState(state: String)

    public fun onGatheringComplete()
}
