package com.selvario.calls

/** Engine callbacks for ICE candidates, call end and connection. */
public interface CallEventListener {
    public fun onIceCandidate(candidate: IceCandidate)

    /**
     * reason is a free-form String; no fixed set of values is defined here.
     */
    public fun onCallEnded(reason: String)

    public fun onConnected()
}
